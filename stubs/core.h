/*
 * Stand-in for the plusrenderer core, not the real core: what the stand-in's files share.
 * Handles are pointers. Renderer and Nameplates keep their last error text per handle; other
 * calls only return -1. Output arrays are measured before anything is written to them.
 */
#ifndef PLUSRENDERER_CORE_H
#define PLUSRENDERER_CORE_H
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(T, cls, m) JNIEXPORT T JNICALL Java_org_melmevik_plusrenderer_##cls##_##m
/* The parameters every native method has, and those of one taking a handle first. */
#define STATIC JNIEnv *e, jclass c
#define HANDLED JNIEnv *e, jclass c, jlong h
#define PTR(T, h) ((T *) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))
/* Calls a JNI function of the environment e. */
#define JNI(f, ...) (*e)->f(e, __VA_ARGS__)
#define LEN(e, a) ((a) ? (*e)->GetArrayLength(e, a) : 0)
#define ERRLEN 256

/* A growing text, for the JSON answers. */
typedef struct { char *p; int n, cap; } Buf;

static inline void put(Buf *b, const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    int k = vsnprintf(NULL, 0, fmt, a);
    va_end(a);
    if (b->n + k + 1 > b->cap) b->p = realloc(b->p, b->cap = (b->n + k + 1) * 2);
    va_start(a, fmt);
    vsnprintf(b->p + b->n, k + 1, fmt, a);
    va_end(a);
    b->n += k;
}

/* A JSON string, quoted and escaped. */
static inline void putq(Buf *b, const char *s) {
    put(b, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') put(b, "\\%c", *s);
        else if (*s == '\n') put(b, "\\n");
        else if ((unsigned char) *s < 32) put(b, "\\u%04x", *s);
        else put(b, "%c", *s);
    }
    put(b, "\"");
}

/* Hands the text to Java and frees it. */
static inline jstring take(JNIEnv *e, Buf *b) {
    jstring s = JNI(NewStringUTF, b->p ? b->p : "");
    free(b->p);
    return s;
}

/* Leaves the reason in err (when there is one) and returns code. */
static inline int fail(char *err, int code, const char *fmt, ...) {
    if (err) {
        va_list a;
        va_start(a, fmt);
        vsnprintf(err, ERRLEN, fmt, a);
        va_end(a);
    }
    return code;
}

/* 0 when the array holds need elements, else -1 with "out holds 4 floats, 27 are needed". */
static inline int room(JNIEnv *e, char *err, jarray a, long need, const char *what, const char *unit) {
    if (!a) return fail(err, -1, "%s is missing", what);
    int n = JNI(GetArrayLength, a);
    return n < need ? fail(err, -1, "%s holds %d %s, %ld are needed", what, n, unit, need) : 0;
}

/* Runs stmt with this thread's numbers in the C locale: the decimal point is '.' whatever the
 * process locale, in the numbers read and written. */
#define C_NUMBERS(stmt) do { \
        locale_t c_ = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0), was_ = uselocale(c_); \
        stmt; \
        uselocale(was_), freelocale(c_); \
    } while (0)

static inline double strtod_c(const char *s, char **end) {
    double v;
    C_NUMBERS(v = strtod(s, end));
    return v;
}

static inline uint64_t mix(uint64_t x) {
    x += 0x9e3779b97f4a7c15ULL;
    x = (x ^ (x >> 30)) * 0xbf58476d1ce4e5b9ULL;
    x = (x ^ (x >> 27)) * 0x94d049bb133111ebULL;
    return x ^ (x >> 31);
}

/* A malloc'd copy of a Java string, NULL for null. */
static inline char *cstr(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *c = JNI(GetStringUTFChars, s, NULL);
    char *copy = strdup(c);
    JNI(ReleaseStringUTFChars, s, c);
    return copy;
}

/* Splits s in place at newlines into at most max parts; an empty s has none. */
static inline int split(char *s, char **part, int max) {
    int n = 0;
    while (s && *s && n < max) {
        part[n++] = s;
        s = strchr(s, '\n');
        if (s) *s++ = 0;
    }
    return n;
}

/* floats, ints and bytes: new Java arrays holding n values from p. */
#define ARRAY(name, A, T) \
    static inline A name(JNIEnv *e, const void *p, int n) { \
        A a = JNI(New##T##Array, n); \
        if (n) JNI(Set##T##ArrayRegion, a, 0, n, p); \
        return a; \
    }
ARRAY(floats, jfloatArray, Float)
ARRAY(ints, jintArray, Int)
ARRAY(bytes, jbyteArray, Byte)

/* The id of name among the *n names, added when add is set and fewer than max are there; else -1. */
static inline int name_id(char (*names)[32], int *n, int max, const char *name, int add) {
    int i = 0;
    while (i < *n && strcmp(names[i], name)) i++;
    if (i < *n || !add || *n == max) return i < *n ? i : -1;
    snprintf(names[i], 32, "%s", name);
    return (*n)++;
}

/* A singly linked list keyed by id; every kept record starts with a Node. */
typedef struct Node { struct Node *next; jlong id; } Node;

/* The record for id; with size, a zeroed new one is added when there is none. */
static inline void *node(void *list, jlong id, size_t size) {
    Node **at = list;
    for (; *at; at = &(*at)->next) if ((*at)->id == id) return *at;
    if (!size) return NULL;
    *at = calloc(1, size);
    (*at)->id = id;
    return *at;
}

/* Drops the record for id; 1 when there was one. */
static inline int unlink_node(void *list, jlong id) {
    for (Node **at = list, *n; (n = *at); at = &n->next) if (n->id == id) return *at = n->next, free(n), 1;
    return 0;
}

static inline int nodes(void *list) {
    int n = 0;
    for (Node *at = *(Node **) list; at; at = at->next) n++;
    return n;
}

static inline void free_nodes(void *list) {
    while (*(Node **) list) unlink_node(list, (*(Node **) list)->id);
}

/* What Renderer and Nameplates keep alike: the error text, the fault hook and the wearers, each
 * wearer's record starting with its overridden signal lanes. */
#define SIGNALS 23
typedef struct { Node n; int overrides; float signal[SIGNALS]; } Signals;
typedef struct { char err[ERRLEN]; int fault; Node *wearers; } Engine;

/* Each engine's file defines wearer(engine, id), which finds or adds a wearer's record. */
#define ENGINE_NATIVES(cls, W) \
    FN(jstring, cls, nError)(HANDLED) { return JNI(NewStringUTF, PTR(Engine, h)->err); } \
    FN(void, cls, nFault)(HANDLED) { PTR(Engine, h)->fault = 1; } \
    FN(jboolean, cls, nForgetWearer)(HANDLED, jlong id) { return unlink_node(&PTR(Engine, h)->wearers, id); } \
    FN(jint, cls, nWearerCount)(HANDLED) { return nodes(&PTR(Engine, h)->wearers); } \
    FN(jint, cls, nWearerBytes)(HANDLED) { return nodes(&PTR(Engine, h)->wearers) * sizeof(W); } \
    FN(jint, cls, nSetSignalOverride)(HANDLED, jlong id, jint lane, jfloat value) { \
        Engine *x = PTR(Engine, h); \
        if (lane < 0 || lane >= SIGNALS) return fail(x->err, -1, "no signal %d, the last is %d", lane, SIGNALS - 1); \
        Signals *w = (Signals *) wearer((void *) x, id); \
        w->signal[lane] = value, w->overrides |= 1 << lane; \
        return 0; \
    }

/* A parsed asset text (cosmetic_asset.c), shared by reference with the renderer and nameplates. */
#define MAXITEMS 16
#define MAXLAYERS 32
enum { COSMETIC_ASSET, NAMEPLATE_ASSET };
enum { STATUS_ASSET, STATUS_DRAFT, STATUS_SKIPPED, STATUS_INVALID, STATUS_LEGACY };

/* A texture: RRGGBBAA pixels, or palette slot numbers when indexed. */
typedef struct { char name[32]; int w, h, indexed; uint32_t *px; } Tex;

/* A sound (data, n bytes), a clip or one-shot (seconds) or a MoLang script (data, n its context). */
typedef struct { char name[32]; float seconds; int n; char *data; } Item;

typedef struct {
    int refs, kind, status, mode, nissues;
    jlong identity;
    char name[64];
    int ntex, neff, nsnd, nclip, nshot, nmol, ncw, nlayer;
    Tex tex[MAXITEMS], eff[MAXITEMS];
    Item snd[MAXITEMS], clip[MAXITEMS], shot[MAXITEMS], mol[MAXITEMS];
    int def[256], cw[64][3], band[MAXLAYERS];
    uint32_t argb[MAXLAYERS];
    Buf issues;
} Asset;

Asset *asset_parse(JNIEnv *e, jbyteArray bytes, int kind, int mode, jlong identity, jstring capabilities);
void asset_release(Asset *a);
int asset_loaded(Asset *a);
/* The RGB a palette slot resolves to (custom over colorway over default), or -1. */
int asset_color(Asset *a, int slot, int colorway, int n, const int *slots, const int *rgb);
/* Writes the texture's RGBA into out (and its size when size is given); bytes written or -1. */
int asset_pixels(JNIEnv *e, Asset *a, Tex *t, int colorway, jintArray slots, jintArray rgb, jintArray size, jbyteArray out);
/* 0 the issues, 1 the analysis, 2 the metadata, as JSON. */
jstring asset_json(JNIEnv *e, Asset *a, int what);

/* The natives that CosmeticAsset and NameplateAsset share. */
#define ASSET_NATIVES(cls, kind) \
    FN(jlong, cls, nParse)(STATIC, jbyteArray b, jint mode, jlong id, jstring caps) { return HANDLE(asset_parse(e, b, kind, mode, id, caps)); } \
    FN(void, cls, nFree)(HANDLED) { asset_release(PTR(Asset, h)); } \
    FN(jint, cls, nStatus)(HANDLED) { return PTR(Asset, h)->status; } \
    FN(jstring, cls, nIssuesJson)(HANDLED) { return asset_json(e, PTR(Asset, h), 0); } \
    FN(jstring, cls, nAnalyzeJson)(HANDLED) { return asset_json(e, PTR(Asset, h), 1); } \
    FN(jstring, cls, nMetaJson)(HANDLED) { return asset_json(e, PTR(Asset, h), 2); } \
    FN(jint, cls, nTextureCount)(HANDLED) { return PTR(Asset, h)->ntex; }

/* MoLang (molang_env.c): a script is kept as its source, which the parser runs. The sources stay
 * where they are while others are added, so a runtime may run one while the env compiles. */
#define MAXSCRIPTS 4096
typedef struct {
    int refs, strict, nq, nv, ns; /* strict: an unknown query is an error (1), a warning (0) or neither (-1) */
    char q[64][32], v[64][32], *src[MAXSCRIPTS];
    Buf warn;
} Env;

Env *molang_env(int strict);
/* The new script's id, or -1 with the reason in the warnings. */
int molang_compile(Env *env, const char *source);
/* Runs a script over the variables, queries and clock: 0 with its value in out, or -1. */
int molang_run(Env *env, int script, float *var, const float *q, int nq, double clock, float *out);
void molang_release(Env *env);

#endif
