/*
 * Stand-in for the plusrenderer core's MolangRuntime, not the real core: it runs the env's
 * compiled scripts on a small stack. The seed is kept; nothing in the subset draws on it.
 */
#include "core.h"

#define F(T, m) FN(T, MolangRuntime, m)
#define RT PTR(Runtime, h)

typedef struct { Env *env; jlong seed; float var[64]; } Runtime;

/* Runs one script; 0 with its value in out, -1 when it fails. */
static int run(Runtime *rt, int script, const float *q, int nq, double clock, float *out) {
    float st[64];
    int sp = 0;
    if (script < 0 || script >= rt->env->ns) return -1;
    Script *s = &rt->env->s[script];
    for (int i = 0; i < s->n; i++) {
        Op *op = &s->op[i];
        if (sp == 64 || (op->op == OP_QUERY && op->id >= nq)) return -1;
        switch (op->op) {
        case OP_NUM: st[sp++] = op->v; break;
        case OP_QUERY: st[sp++] = q[op->id]; break;
        case OP_TIME: st[sp++] = clock; break;
        case OP_VAR: st[sp++] = rt->var[op->id]; break;
        case OP_SET: rt->var[op->id] = st[sp - 1]; break;
        case OP_NEG: st[sp - 1] = -st[sp - 1]; break;
        case OP_POP: sp--; break;
        default:
            sp--;
            if (op->op == OP_DIV && st[sp] == 0) return -1;
            st[sp - 1] = op->op == OP_ADD ? st[sp - 1] + st[sp] : op->op == OP_SUB ? st[sp - 1] - st[sp]
                    : op->op == OP_MUL ? st[sp - 1] * st[sp] : st[sp - 1] / st[sp];
        }
    }
    *out = st[sp - 1];
    return 0;
}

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
    for (int i = 0; i < count; i++) run(RT, id[i], NULL, 0, 0, &v);
    return count;
}

F(jint, nEvaluate)(HANDLED, jintArray scripts, jint count, jfloatArray queries, jdouble clock, jfloatArray out, jbooleanArray failed) {
    int id[count + 1], nq = LEN(e, queries), ok = 0;
    float q[nq + 1], v[count + 1];
    jboolean bad[count + 1];
    JNI(GetIntArrayRegion, scripts, 0, count, id);
    if (nq) JNI(GetFloatArrayRegion, queries, 0, nq, q);
    for (int i = 0; i < count; i++) {
        bad[i] = run(RT, id[i], q, nq, clock, &v[i]) < 0;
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
