/*
 * Native library "fast": decodes a YUV420SP (NV21) preview frame into RGB565 pixels with the same
 * fixed-point maths as CameraHelper.decodeYUV420SP, and adds the brightness boost.
 */
#include <jni.h>

static int clamp(int value, int max)
{
	return value < 0 ? 0 : (value > max ? max : value);
}

JNIEXPORT void JNICALL
Java_mobi_obvalia_android_nightvision_helper_CameraHelper_decodeYUV420SPNative(JNIEnv *env, jclass clazz,
		jbyteArray yuvArray, jobject buffer, jint width, jint height, jint boost, jboolean greenFilter)
{
	const int frameSize = width * height;
	unsigned char *yuv420sp = (unsigned char *) (*env)->GetByteArrayElements(env, yuvArray, NULL);
	jshort *rgb = (jshort *) (*env)->GetDirectBufferAddress(env, buffer);
	int i, j, yp, uvp, y, u = 0, v = 0, r, g, b;

	for (j = 0, yp = 0; j < height; j++) {
		/* rows j and j+1 share the V/U row j>>1, each pair covers two pixels */
		uvp = frameSize + (j >> 1) * width;
		for (i = 0; i < width; i++, yp++) {
			y = clamp(yuv420sp[yp] - 16, 255);
			if ((i & 1) == 0) {
				v = yuv420sp[uvp++] - 128;
				u = yuv420sp[uvp++] - 128;
			}
			/* fixed point scaled by 1024, clamped to 18 bits, then 8 bits per channel */
			r = clamp(1192 * y + 1634 * v, 262143) >> 10;
			g = clamp(1192 * y - 833 * v - 400 * u, 262143) >> 10;
			b = clamp(1192 * y + 2066 * u, 262143) >> 10;

			if (greenFilter) {
				/* gray: 20% red + 60% green + 10% blue, boosted, in the green channel only */
				g = clamp((int) (b * .1f + (g * .6f + r * .2f) + boost), 255);
				rgb[yp] = (jshort) ((g >> 2) << 5);
			} else {
				r = clamp(r + boost, 255);
				g = clamp(g + boost, 255);
				b = clamp(b + boost, 255);
				rgb[yp] = (jshort) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, yuvArray, (jbyte *) yuv420sp, JNI_ABORT);
}
