/*
 * Stand-in for the session's native serializer library (mwhadoopserializer): the two native
 * methods of com.mathworks.hadoop.WritableMLArrayRef, over the stand-in MLArrayRef's fields.
 *
 * Layout, in native byte order: class name (u32 length, bytes), dimension count (u32) and
 * dimensions (i32 each), then the elements: raw values for numeric, char and logical arrays,
 * each element in this same layout for a cell, and for a struct the field count, the field
 * names (u32 length, bytes) and, element by element, each field's value in this layout.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MLARRAYREF "com/mathworks/jmi/types/MLArrayRef"

static const struct { const char *name; int size; char kind; } TYPES[] = {
    {"double", 8, 'D'}, {"single", 4, 'F'}, {"int8", 1, 'B'}, {"uint8", 1, 'B'},
    {"int16", 2, 'S'}, {"uint16", 2, 'S'}, {"int32", 4, 'I'}, {"uint32", 4, 'I'},
    {"int64", 8, 'J'}, {"uint64", 8, 'J'}, {"char", 2, 'C'}, {"logical", 1, 'Z'},
};

typedef struct { unsigned char *bytes; size_t len, cap; } buffer;

typedef struct { const unsigned char *bytes; size_t len, pos; } cursor;

static int fail(JNIEnv *env, const char *message) {
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
    return -1;
}

static int type_of(const char *name) {
    for (size_t i = 0; i < sizeof TYPES / sizeof TYPES[0]; i++)
        if (strcmp(TYPES[i].name, name) == 0) return (int)i;
    return -1;
}

static int put(JNIEnv *env, buffer *out, const void *bytes, size_t n) {
    if (out->len + n > out->cap) {
        size_t cap = out->cap ? out->cap : 256;
        while (cap < out->len + n) cap *= 2;
        unsigned char *grown = realloc(out->bytes, cap);
        if (!grown) return fail(env, "Out of memory");
        out->bytes = grown;
        out->cap = cap;
    }
    memcpy(out->bytes + out->len, bytes, n);
    out->len += n;
    return 0;
}

static int put_u32(JNIEnv *env, buffer *out, uint32_t v) { return put(env, out, &v, sizeof v); }

static int put_string(JNIEnv *env, buffer *out, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (!chars) return -1;
    int r = put_u32(env, out, (uint32_t)strlen(chars)) || put(env, out, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return r ? -1 : 0;
}

static int encode(JNIEnv *env, buffer *out, jobject ref) {
    if (!ref) return fail(env, "Cannot serialize a null array");
    jclass cls = (*env)->GetObjectClass(env, ref);
    jstring name = (*env)->GetObjectField(env, ref, (*env)->GetFieldID(env, cls, "className", "Ljava/lang/String;"));
    jintArray dims = (*env)->GetObjectField(env, ref, (*env)->GetFieldID(env, cls, "dims", "[I"));
    jobject data = (*env)->GetObjectField(env, ref, (*env)->GetFieldID(env, cls, "data", "Ljava/lang/Object;"));
    jobjectArray fields = (*env)->GetObjectField(env, ref, (*env)->GetFieldID(env, cls, "fieldNames", "[Ljava/lang/String;"));

    jsize ndims = (*env)->GetArrayLength(env, dims);
    jint *d = (*env)->GetIntArrayElements(env, dims, NULL);
    size_t numel = 1;
    for (jsize i = 0; i < ndims; i++) numel *= (size_t)d[i];
    int r = put_string(env, out, name) || put_u32(env, out, (uint32_t)ndims)
            || put(env, out, d, sizeof(jint) * (size_t)ndims);
    (*env)->ReleaseIntArrayElements(env, dims, d, JNI_ABORT);
    if (r) return -1;

    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    int type = type_of(cname), is_cell = strcmp(cname, "cell") == 0, is_struct = strcmp(cname, "struct") == 0;
    (*env)->ReleaseStringUTFChars(env, name, cname);

    if (type >= 0) {
        if (!data || (size_t)(*env)->GetArrayLength(env, data) != numel)
            return fail(env, "The array's data does not match its size");
        void *values = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
        r = put(env, out, values, numel * (size_t)TYPES[type].size);
        (*env)->ReleasePrimitiveArrayCritical(env, data, values, JNI_ABORT);
        return r;
    }
    if (!is_cell && !is_struct) return fail(env, "Unsupported array class");
    jsize nfields = 1;
    if (is_struct) {
        nfields = (*env)->GetArrayLength(env, fields);
        if (put_u32(env, out, (uint32_t)nfields)) return -1;
        for (jsize i = 0; i < nfields; i++)
            if (put_string(env, out, (*env)->GetObjectArrayElement(env, fields, i))) return -1;
    }
    if (!data || (size_t)(*env)->GetArrayLength(env, data) != numel * (size_t)nfields)
        return fail(env, "The array's data does not match its size");
    for (size_t i = 0; i < numel * (size_t)nfields; i++) {
        jobject element = (*env)->GetObjectArrayElement(env, data, (jsize)i);
        if (encode(env, out, element)) return -1;
        (*env)->DeleteLocalRef(env, element);
    }
    return 0;
}

static const unsigned char *take(JNIEnv *env, cursor *in, size_t n) {
    if (in->len - in->pos < n) {
        fail(env, "Truncated serialized array");
        return NULL;
    }
    in->pos += n;
    return in->bytes + in->pos - n;
}

static int take_u32(JNIEnv *env, cursor *in, uint32_t *v) {
    const unsigned char *p = take(env, in, sizeof *v);
    if (!p) return -1;
    memcpy(v, p, sizeof *v);
    return 0;
}

static jstring take_string(JNIEnv *env, cursor *in) {
    uint32_t n;
    if (take_u32(env, in, &n)) return NULL;
    const unsigned char *p = take(env, in, n);
    if (!p) return NULL;
    char *s = malloc(n + 1);
    if (!s) { fail(env, "Out of memory"); return NULL; }
    memcpy(s, p, n);
    s[n] = 0;
    jstring str = (*env)->NewStringUTF(env, s);
    free(s);
    return str;
}

/* An MLArrayRef of the given class name, size and data. */
static jobject construct(JNIEnv *env, jclass cls, jstring name, jintArray dims, jobject data) {
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;[ILjava/lang/Object;)V");
    return (*env)->NewObject(env, cls, init, name, dims, data);
}

static jobject decode(JNIEnv *env, cursor *in) {
    jstring name = take_string(env, in);
    uint32_t ndims;
    if (!name || take_u32(env, in, &ndims)) return NULL;
    if (ndims > 32) return fail(env, "Too many dimensions in serialized array"), NULL;
    const unsigned char *dp = take(env, in, sizeof(jint) * (size_t)ndims);
    if (!dp) return NULL;
    jint d[32];
    memcpy(d, dp, sizeof(jint) * (size_t)ndims);
    size_t numel = 1;
    for (uint32_t i = 0; i < ndims; i++) {
        if (d[i] < 0) { fail(env, "Negative dimension in serialized array"); return NULL; }
        numel *= (size_t)d[i];
    }
    jintArray dims = (*env)->NewIntArray(env, (jsize)ndims);
    if (!dims) return NULL;
    (*env)->SetIntArrayRegion(env, dims, 0, (jsize)ndims, d);

    jclass cls = (*env)->FindClass(env, MLARRAYREF);
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    int type = type_of(cname), is_cell = strcmp(cname, "cell") == 0, is_struct = strcmp(cname, "struct") == 0;
    (*env)->ReleaseStringUTFChars(env, name, cname);

    if (type >= 0) {
        size_t size = numel * (size_t)TYPES[type].size;
        if (numel > in->len || !(dp = take(env, in, size))) return fail(env, "Truncated serialized array"), NULL;
        jarray data;
        switch (TYPES[type].kind) {
        case 'D': data = (*env)->NewDoubleArray(env, (jsize)numel); break;
        case 'F': data = (*env)->NewFloatArray(env, (jsize)numel); break;
        case 'B': data = (*env)->NewByteArray(env, (jsize)numel); break;
        case 'S': data = (*env)->NewShortArray(env, (jsize)numel); break;
        case 'I': data = (*env)->NewIntArray(env, (jsize)numel); break;
        case 'J': data = (*env)->NewLongArray(env, (jsize)numel); break;
        case 'C': data = (*env)->NewCharArray(env, (jsize)numel); break;
        default: data = (*env)->NewBooleanArray(env, (jsize)numel); break;
        }
        if (!data) return NULL;
        void *values = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
        memcpy(values, dp, size);
        (*env)->ReleasePrimitiveArrayCritical(env, data, values, 0);
        return construct(env, cls, name, dims, data);
    }
    if (!is_cell && !is_struct) return fail(env, "Unsupported array class in serialized array"), NULL;
    uint32_t nfields = 1;
    jobjectArray fields = NULL;
    if (is_struct) {
        if (take_u32(env, in, &nfields)) return NULL;
        if (nfields > in->len) return fail(env, "Truncated serialized array"), NULL;
        fields = (*env)->NewObjectArray(env, (jsize)nfields, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (uint32_t i = 0; fields && i < nfields; i++) {
            jstring field = take_string(env, in);
            if (!field) return NULL;
            (*env)->SetObjectArrayElement(env, fields, (jsize)i, field);
        }
        if (!fields) return NULL;
    }
    if (numel * nfields > in->len) return fail(env, "Truncated serialized array"), NULL;
    jobjectArray data = (*env)->NewObjectArray(env, (jsize)(numel * nfields), cls, NULL);
    for (size_t i = 0; data && i < numel * nfields; i++) {
        jobject element = decode(env, in);
        if (!element) return NULL;
        (*env)->SetObjectArrayElement(env, data, (jsize)i, element);
        (*env)->DeleteLocalRef(env, element);
    }
    if (!data) return NULL;
    if (is_struct) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([Ljava/lang/String;[I[L" MLARRAYREF ";)V");
        return (*env)->NewObject(env, cls, init, fields, dims, data);
    }
    return construct(env, cls, name, dims, data);
}

JNIEXPORT jbyteArray JNICALL
Java_com_mathworks_hadoop_WritableMLArrayRef_convertToByteArray(JNIEnv *env, jclass cls, jobject ref) {
    buffer out = {NULL, 0, 0};
    jbyteArray bytes = NULL;
    if (encode(env, &out, ref) == 0 && (bytes = (*env)->NewByteArray(env, (jsize)out.len)))
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)out.len, (const jbyte *)out.bytes);
    free(out.bytes);
    return bytes;
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_hadoop_WritableMLArrayRef_convertToMLArrayRef(JNIEnv *env, jclass cls, jbyteArray bytes) {
    if (!bytes) return fail(env, "Cannot deserialize null bytes"), NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    unsigned char *copy = malloc(len ? (size_t)len : 1);
    if (!copy) return fail(env, "Out of memory"), NULL;
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)copy);
    cursor in = {copy, (size_t)len, 0};
    jobject ref = decode(env, &in);
    if (ref && in.pos != in.len) {
        fail(env, "Trailing bytes after serialized array");
        ref = NULL;
    }
    free(copy);
    return ref;
}
