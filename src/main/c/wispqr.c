/*
 * libwispqr: the native side of nl.norlavo.wisp.ui.QrReader. Reads the first QR code in a camera
 * frame's luma plane with Debian's libzbar and returns its text, or null when there is none.
 *
 *   private static native String read(ByteBuffer luma, int width, int height, int rowStride,
 *                                     int rotation);
 *
 * zbar finds codes at any angle, so the frame's rotation is not needed to decode it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

/* The buffer's bytes: a direct buffer's memory, else its backing array's (copied). */
static const unsigned char *buffer_bytes(JNIEnv *env, jobject buffer, jlong *length,
                                         jbyteArray *array, jbyte **elements) {
    *array = NULL;
    *elements = NULL;
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        *length = (*env)->GetDirectBufferCapacity(env, buffer);
        return (const unsigned char *) address;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID has_array = (*env)->GetMethodID(env, cls, "hasArray", "()Z");
    if (has_array == NULL || !(*env)->CallBooleanMethod(env, buffer, has_array)) {
        return NULL;
    }
    jmethodID get_array = (*env)->GetMethodID(env, cls, "array", "()Ljava/lang/Object;");
    jmethodID get_offset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    *array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, get_array);
    jint offset = (*env)->CallIntMethod(env, buffer, get_offset);
    if (*array == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    *elements = (*env)->GetByteArrayElements(env, *array, NULL);
    *length = (*env)->GetArrayLength(env, *array) - offset;
    return (const unsigned char *) (*elements + offset);
}

/* True when the bytes are well-formed UTF-8. */
static int is_utf8(const unsigned char *bytes, unsigned int length) {
    unsigned int i = 0;
    while (i < length) {
        unsigned char c = bytes[i];
        unsigned int more = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2
                : (c & 0xF8) == 0xF0 ? 3 : 4;
        if (more == 4 || (more == 1 && c < 0xC2) || i + more >= length) {
            return 0;
        }
        for (unsigned int k = 1; k <= more; k++) {
            if ((bytes[i + k] & 0xC0) != 0x80) {
                return 0;
            }
        }
        i += more + 1;
    }
    return 1;
}

/*
 * The symbol's bytes as a Java String: UTF-8 when they are well-formed UTF-8, else ISO-8859-1,
 * the QR code's own default for bytes.
 */
static jstring to_string(JNIEnv *env, const char *data, unsigned int length) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) data);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env,
            is_utf8((const unsigned char *) data, length) ? "UTF-8" : "ISO-8859-1");
    return (jstring) (*env)->NewObject(env, string_class, init, bytes, charset);
}

JNIEXPORT jstring JNICALL Java_nl_norlavo_wisp_ui_QrReader_read(
        JNIEnv *env, jclass cls, jobject luma, jint width, jint height, jint row_stride,
        jint rotation) {
    (void) cls;
    (void) rotation;
    if (luma == NULL || width <= 0 || height <= 0 || row_stride < width) {
        return NULL;
    }
    jlong length = 0;
    jbyteArray array;
    jbyte *elements;
    const unsigned char *pixels = buffer_bytes(env, luma, &length, &array, &elements);
    if (pixels == NULL || length < (jlong) row_stride * (height - 1) + width) {
        if (elements != NULL) {
            (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
        }
        return NULL;
    }
    /* zbar wants the grey image without row padding. */
    unsigned char *gray = malloc((size_t) width * (size_t) height);
    if (gray == NULL) {
        if (elements != NULL) {
            (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
        }
        return NULL;
    }
    for (jint row = 0; row < height; row++) {
        memcpy(gray + (size_t) row * width, pixels + (size_t) row * row_stride, (size_t) width);
    }
    if (elements != NULL) {
        (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    }

    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, ZBAR_NONE, ZBAR_CFG_ENABLE, 0);
    zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_ENABLE, 1);
    zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_BINARY, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, (unsigned) width, (unsigned) height);
    zbar_image_set_data(image, gray, (unsigned long) width * height, zbar_image_free_data);

    jstring result = NULL;
    if (zbar_scan_image(scanner, image) > 0) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        for (; symbol != NULL; symbol = zbar_symbol_next(symbol)) {
            if (zbar_symbol_get_type(symbol) == ZBAR_QRCODE) {
                result = to_string(env, zbar_symbol_get_data(symbol),
                                   zbar_symbol_get_data_length(symbol));
                break;
            }
        }
    }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return result;
}
