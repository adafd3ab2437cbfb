/*
 * libPatcher: UnityTestActivity.patcher(oldApkPath, newApkPath, patchPath) applies a
 * BSDIFF40 patch (as Debian's bsdiff writes it) to the old APK and writes the new APK.
 * Patch layout: "BSDIFF40", the bzip2-compressed lengths of the control and diff blocks and
 * the new file's size (8 bytes each), then the control, diff and extra blocks, each bzip2.
 * A file that can't be read or written, or a patch that isn't valid, throws java.io.IOException.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* 8 bytes, little endian, sign in the top bit */
static int64_t offtin(const unsigned char *buf)
{
	int64_t y = buf[7] & 0x7F;
	for (int i = 6; i >= 0; i--)
		y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, int64_t *size)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	unsigned char *data = NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		data = malloc(*size + 1);
		if (data != NULL && fread(data, 1, *size, f) != (size_t) *size) {
			free(data);
			data = NULL;
		}
	}
	fclose(f);
	return data;
}

/* Fills out with exactly len decompressed bytes; -1 where the stream ends or is broken first. */
static int bz_read(bz_stream *bz, unsigned char *out, int64_t len)
{
	while (len > 0) {
		unsigned int chunk = len > 0x40000000 ? 0x40000000 : (unsigned int) len;
		bz->next_out = (char *) out;
		bz->avail_out = chunk;
		int ret = BZ2_bzDecompress(bz);
		unsigned int got = chunk - bz->avail_out;
		out += got;
		len -= got;
		if (len > 0 && (ret != BZ_OK || (got == 0 && bz->avail_in == 0)))
			return -1;
	}
	return 0;
}

static int bz_open(bz_stream *bz, unsigned char *data, int64_t len)
{
	memset(bz, 0, sizeof *bz);
	bz->next_in = (char *) data;
	bz->avail_in = (unsigned int) len;
	return BZ2_bzDecompressInit(bz, 0, 0) == BZ_OK ? 0 : -1;
}

/* Returns NULL on success, else what went wrong. */
static const char *apply(const char *old_path, const char *new_path, const char *patch_path)
{
	int64_t old_size, patch_size;
	unsigned char *patch = read_file(patch_path, &patch_size);
	if (patch == NULL)
		return "can't read the patch";
	unsigned char *old = read_file(old_path, &old_size);
	if (old == NULL) {
		free(patch);
		return "can't read the old file";
	}

	const char *err = "not a valid BSDIFF40 patch";
	unsigned char *out = NULL;
	bz_stream bz[3];
	int opened = 0;
	int64_t ctrl_len, diff_len, new_size;
	if (patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto done;
	ctrl_len = offtin(patch + 8);
	diff_len = offtin(patch + 16);
	new_size = offtin(patch + 24);
	if (ctrl_len < 0 || diff_len < 0 || new_size < 0 || 32 + ctrl_len + diff_len > patch_size)
		goto done;
	if ((out = malloc(new_size + 1)) == NULL) {
		err = "out of memory";
		goto done;
	}
	/* the control, diff and extra blocks, one after the other */
	int64_t block_len[3] = { ctrl_len, diff_len, patch_size - 32 - ctrl_len - diff_len };
	int64_t at = 32;
	for (; opened < 3; opened++) {
		if (bz_open(&bz[opened], patch + at, block_len[opened]) != 0)
			goto done;
		at += block_len[opened];
	}

	int64_t old_pos = 0, new_pos = 0;
	while (new_pos < new_size) {
		unsigned char buf[24];
		if (bz_read(&bz[0], buf, 24) != 0)
			goto done;
		int64_t add = offtin(buf), copy = offtin(buf + 8), seek = offtin(buf + 16);

		/* add: diff bytes plus the old file's bytes at the same place */
		if (add < 0 || add > new_size - new_pos || bz_read(&bz[1], out + new_pos, add) != 0)
			goto done;
		for (int64_t i = 0; i < add; i++)
			if (old_pos + i >= 0 && old_pos + i < old_size)
				out[new_pos + i] += old[old_pos + i];
		new_pos += add;
		old_pos += add;

		/* copy: new bytes from the extra block */
		if (copy < 0 || copy > new_size - new_pos || bz_read(&bz[2], out + new_pos, copy) != 0)
			goto done;
		new_pos += copy;
		old_pos += seek;
	}

	FILE *f = fopen(new_path, "wb");
	if (f == NULL || fwrite(out, 1, new_size, f) != (size_t) new_size || fclose(f) != 0)
		err = "can't write the new file";
	else
		err = NULL;

done:
	while (opened > 0)
		BZ2_bzDecompressEnd(&bz[--opened]);
	free(out);
	free(old);
	free(patch);
	return err;
}

JNIEXPORT void JNICALL Java_com_seltatia_projectx_xb_UnityTestActivity_patcher(JNIEnv *env,
		jobject thiz, jstring old_path, jstring new_path, jstring patch_path)
{
	const char *old_c = (*env)->GetStringUTFChars(env, old_path, NULL);
	const char *new_c = (*env)->GetStringUTFChars(env, new_path, NULL);
	const char *patch_c = (*env)->GetStringUTFChars(env, patch_path, NULL);
	const char *err = apply(old_c, new_c, patch_c);
	char msg[1024];
	if (err != NULL)
		snprintf(msg, sizeof msg, "%s (%s)", err, patch_c);
	(*env)->ReleaseStringUTFChars(env, old_path, old_c);
	(*env)->ReleaseStringUTFChars(env, new_path, new_c);
	(*env)->ReleaseStringUTFChars(env, patch_path, patch_c);
	if (err != NULL)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}
