/*
 * Stand-in for the plusrenderer core's MolangRuntime, not the real core: it runs the env's
 * scripts over its own variables. The seed is kept; nothing in the subset draws on it.
 */
#include "core.h"

#define F(T, m) FN(T, MolangRuntime, m)
#define RT PTR(Runtime, h)

typedef struct { Env *env; jlong seed; float var[64]; } Runtime;

F(jlong, nCreate)(STATIC, jlong env, jlong seed) {
    Runtime *rt = calloc(1, sizeof(Runtime));
    rt->env = PTR(Env, env), rt->seed = seed;
    rt->env->refs++;
    return HANDLE(rt);
}

F(void, nFree)(HANDLED) {
    molang_release(RT->env);
    free(RT);
}

F(jint, nInitialize)(HANDLED, jintArray scripts, jint count) {
    int id[count + 1];
    float v;
    JNI(GetIntArrayRegion, scripts, 0, count, id);
    for (int i = 0; i < count; i++) if (id[i] < 0 || id[i] >= RT->env->ns) return -1;
    for (int i = 0; i < count; i++) molang_run(RT->env, id[i], RT->var, NULL, 0, 0, &v);
    return count;
}

F(jint, nEvaluate)(HANDLED, jintArray scripts, jint count, jfloatArray queries, jdouble clock, jfloatArray out, jbooleanArray failed) {
    int id[count + 1], nq = LEN(e, queries), ok = 0;
    float q[nq + 1], v[count + 1];
    jboolean bad[count + 1];
    JNI(GetIntArrayRegion, scripts, 0, count, id);
    if (nq) JNI(GetFloatArrayRegion, queries, 0, nq, q);
    for (int i = 0; i < count; i++) {
        bad[i] = molang_run(RT->env, id[i], RT->var, q, nq, clock, &v[i]) < 0;
        if (bad[i]) v[i] = 0;
        ok += !bad[i];
    }
    JNI(SetFloatArrayRegion, out, 0, count, v);
    if (failed) JNI(SetBooleanArrayRegion, failed, 0, count, bad);
    return ok;
}

F(jfloat, nVariable)(HANDLED, jint id) {
    return id >= 0 && id < 64 ? RT->var[id] : 0;
}

F(void, nSetVariable)(HANDLED, jint id, jfloat value) {
    if (id >= 0 && id < 64) RT->var[id] = value;
}

F(void, nReset)(HANDLED) {
    memset(RT->var, 0, sizeof RT->var);
}
