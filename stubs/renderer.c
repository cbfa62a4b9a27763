/*
 * Stand-in for the plusrenderer core's Renderer, not the real core: it keeps what it is given and
 * answers from that by plain geometry.
 * Identities are splitmix64 mixes of their arguments; pairSeed orders its two wearers first.
 */
#include "core.h"

#define F(T, m) FN(T, Renderer, m)

typedef struct {
    char err[ERRLEN];
    int fault;
} R;

#define RH PTR(R, h)

static uint64_t mix(uint64_t x) {
    x += 0x9e3779b97f4a7c15ULL;
    x = (x ^ (x >> 30)) * 0xbf58476d1ce4e5b9ULL;
    x = (x ^ (x >> 27)) * 0x94d049bb133111ebULL;
    return x ^ (x >> 31);
}

F(jlong, nCreate)(JNIEnv *e, jclass c) {
    return HANDLE(calloc(1, sizeof(R)));
}

F(void, nFree)(JNIEnv *e, jclass c, jlong h) {
    free(RH);
}

F(jstring, nError)(JNIEnv *e, jclass c, jlong h) {
    return (*e)->NewStringUTF(e, RH->err);
}

F(void, nFault)(JNIEnv *e, jclass c, jlong h) {
    RH->fault = 1;
}

F(jlong, nPairSeed)(JNIEnv *e, jclass c, jlong first, jlong second, jlong minute) {
    uint64_t lo = first < second ? first : second, hi = first < second ? second : first;
    return mix(mix(mix(lo) ^ hi) ^ minute);
}

F(jlong, nActorWearer)(JNIEnv *e, jclass c, jlong owner, jint slot) {
    return mix(mix(owner) ^ (0x100000000ULL | (uint32_t) slot));
}

F(jlong, nEventWearer)(JNIEnv *e, jclass c, jlong owner, jint event, jint seq) {
    return mix(mix(owner) ^ ((uint64_t) (event + 0x200) << 32 | (uint32_t) seq));
}

F(jlong, nEventKey)(JNIEnv *e, jclass c, jlong owner, jint event, jint seq, jint nonce) {
    return mix(Java_org_melmevik_plusrenderer_Renderer_nEventWearer(e, c, owner, event, seq) ^ (uint32_t) nonce);
}
