/*
 * Native part of FaceDetectThread: NV21 preview frames to portrait ARGB, and a plain face
 * tracker that finds the face found by the platform detector again in the next frames by
 * matching its grey-level patch within a window around its last place.
 *
 * Portrait coordinates: the landscape frame (LW x LH) flipped on its diagonal, so the portrait
 * image is LH wide and LW tall, and portrait (row r, column c) is landscape (x = r, y = c), as
 * FaceDetectThread maps portrait boxes back to the screen by swapping x and y.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define PATCH_SAMPLES 24     /* the patch is kept as at most 24 x 24 grey samples */
#define LOST_DIFFERENCE 40   /* mean grey difference past which the face is lost */

static unsigned char *g_patch = NULL;
static int g_rows, g_cols, g_step;   /* patch samples and their spacing in pixels */
static int g_top, g_left;            /* the face's last place, portrait row and column */
static int g_height, g_width;        /* the face's size in portrait pixels */

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

#define GREY(y, LW, LH, r, c) ((y)[(c) * (LW) + (r)])

JNIEXPORT jint JNICALL Java_com_norderia_CelebrityMatchup_Match_Capture_FaceDetectThread_YUVtoRGBandRotate(
	JNIEnv *env, jobject thiz, jbyteArray yuv, jint w, jint h, jintArray img)
{
	unsigned char *in = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
	jint *out = (*env)->GetIntArrayElements(env, img, NULL);
	int x, y;

	for (y = 0; y < h; y++)
	{
		for (x = 0; x < w; x++)
		{
			int Y = in[y * w + x] - 16;
			const unsigned char *vu = in + w * h + (y / 2) * w + (x & ~1);
			int V = vu[0] - 128, U = vu[1] - 128;
			if (Y < 0) Y = 0;
			int r = clamp((1192 * Y + 1634 * V) >> 10);
			int g = clamp((1192 * Y - 833 * V - 400 * U) >> 10);
			int b = clamp((1192 * Y + 2066 * U) >> 10);
			/* landscape (x, y) goes to portrait row x, column y */
			out[x * h + y] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
	}

	(*env)->ReleaseIntArrayElements(env, img, out, 0);
	(*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)in, JNI_ABORT);
	return 0;
}

/* Mean grey difference between the kept patch and the frame with the face's top left corner at
 * (top, left) */
static int difference(const unsigned char *y, int LW, int LH, int top, int left)
{
	long sum = 0;
	int i, j;
	for (i = 0; i < g_rows; i++)
		for (j = 0; j < g_cols; j++)
			sum += abs(GREY(y, LW, LH, top + i * g_step, left + j * g_step) - g_patch[i * g_cols + j]);
	return (int)(sum / (g_rows * g_cols));
}

/* Keeps in best, bestTop and bestLeft the place of least difference within span of (top, left) */
static void search(const unsigned char *y, int LW, int LH, int top, int left, int span, int step,
	int *best, int *bestTop, int *bestLeft)
{
	int t, l;
	for (t = top - span; t <= top + span; t += step)
	{
		for (l = left - span; l <= left + span; l += step)
		{
			if (t < 0 || l < 0 || t + (g_rows - 1) * g_step >= LW || l + (g_cols - 1) * g_step >= LH)
				continue;
			int d = difference(y, LW, LH, t, l);
			if (*best < 0 || d < *best)
			{
				*best = d;
				*bestTop = t;
				*bestLeft = l;
			}
		}
	}
}

JNIEXPORT jint JNICALL Java_com_norderia_CelebrityMatchup_Match_Capture_FaceDetectThread_finishFollow(
	JNIEnv *env, jobject thiz)
{
	free(g_patch);
	g_patch = NULL;
	return 0;
}

/* w and h are the portrait image's width and height; x1, x2 are its rows, y1, y2 its columns */
JNIEXPORT jint JNICALL Java_com_norderia_CelebrityMatchup_Match_Capture_FaceDetectThread_initFollow(
	JNIEnv *env, jobject thiz, jbyteArray yuv, jint w, jint h, jintArray img, jint x1, jint y1, jint x2, jint y2)
{
	int LW = h, LH = w, i, j;
	unsigned char *in;

	Java_com_norderia_CelebrityMatchup_Match_Capture_FaceDetectThread_finishFollow(env, thiz);
	if (x1 < 0) x1 = 0;
	if (y1 < 0) y1 = 0;
	if (x2 > h) x2 = h;
	if (y2 > w) y2 = w;
	if (x2 - x1 < 2 || y2 - y1 < 2)
		return -1;

	g_top = x1;
	g_left = y1;
	g_height = x2 - x1;
	g_width = y2 - y1;
	g_step = ((g_height > g_width ? g_height : g_width) + PATCH_SAMPLES - 1) / PATCH_SAMPLES;
	g_rows = (g_height + g_step - 1) / g_step;
	g_cols = (g_width + g_step - 1) / g_step;
	g_patch = malloc(g_rows * g_cols);

	in = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
	for (i = 0; i < g_rows; i++)
		for (j = 0; j < g_cols; j++)
			g_patch[i * g_cols + j] = GREY(in, LW, LH, g_top + i * g_step, g_left + j * g_step);
	(*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)in, JNI_ABORT);
	return 0;
}

/* w and h are the landscape frame's; writes left, top, right, bottom (portrait columns and rows)
 * into img[0..3], all zero once the face is lost */
JNIEXPORT jint JNICALL Java_com_norderia_CelebrityMatchup_Match_Capture_FaceDetectThread_follow(
	JNIEnv *env, jobject thiz, jbyteArray yuv, jint w, jint h, jintArray img)
{
	int LW = w, LH = h, best = -1, bestTop = 0, bestLeft = 0;
	int radius = (g_height > g_width ? g_height : g_width) / 2;
	jint box[4] = {0, 0, 0, 0};
	unsigned char *in;

	if (g_patch == NULL)
	{
		(*env)->SetIntArrayRegion(env, img, 0, 4, box);
		return -1;
	}

	in = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
	/* a coarse search at the patch's sample spacing, then a fine one around the best place */
	search(in, LW, LH, g_top, g_left, radius / g_step * g_step, g_step, &best, &bestTop, &bestLeft);
	if (best >= 0)
		search(in, LW, LH, bestTop, bestLeft, g_step - 1, 1, &best, &bestTop, &bestLeft);
	(*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)in, JNI_ABORT);

	if (best >= 0 && best <= LOST_DIFFERENCE)
	{
		g_top = bestTop;
		g_left = bestLeft;
		box[0] = g_left;
		box[1] = g_top;
		box[2] = g_left + g_width;
		box[3] = g_top + g_height;
	}
	(*env)->SetIntArrayRegion(env, img, 0, 4, box);
	return best;
}
