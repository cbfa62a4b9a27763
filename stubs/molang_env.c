/*
 * Stand-in for the plusrenderer core's MolangEnv, not the real core: a small recursive-descent
 * parser of the MoLang subset numbers, q.NAME / query.NAME, v.NAME / variable.NAME, + - * /,
 * unary minus, parentheses and statements v.NAME = EXPR separated by ';', which checks a script
 * when it compiles and works out its value (its last statement's) when it runs. q.time reads the
 * clock; in strict mode any other query not named by queryId before is an error, otherwise a
 * warning, and it gets an id. Running fails on a division by zero or a query beyond the given.
 */
#include "core.h"

#define F(T, m) FN(T, MolangEnv, m)
#define EH PTR(Env, h)

/* var is NULL while compiling. */
typedef struct { Env *env; const char *at, *src; float *var; const float *q; int nq; double clock; int failed; char err[128]; } Parser;

static float expr(Parser *p);

static void skip(Parser *p) {
    p->at += strspn(p->at, " \t\r\n");
}

static float error(Parser *p, const char *why) {
    if (!p->err[0]) snprintf(p->err, sizeof p->err, "%s at %d in '%s'", why, (int) (p->at - p->src), p->src);
    return 0;
}

/* The id of a bare name among the queries (var 0) or variables (var 1); with add, a new one. */
static int id(Env *env, int var, const char *name, int add) {
    return name_id(var ? env->v : env->q, var ? &env->nv : &env->nq, 64, name, add);
}

/* The name without its q./query. (var 0) or v./variable. (var 1) prefix. */
static const char *bare(const char *name, int var) {
    const char *shorter = var ? "v." : "q.", *longer = var ? "variable." : "query.";
    if (!strncmp(name, shorter, 2)) return name + 2;
    return strncmp(name, longer, strlen(longer)) ? name : name + strlen(longer);
}

/* Reads q.NAME or v.NAME (either spelling) into name; 1 query, 2 variable, 0 neither. */
static int reference(Parser *p, char *name) {
    size_t n = strspn(p->at, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.");
    if (n > 63) return 0;
    char word[64];
    snprintf(word, sizeof word, "%.*s", (int) n, p->at);
    for (int var = 0; var < 2; var++) {
        const char *b = bare(word, var);
        if (b != word && *b && strlen(b) < 32 && !strchr(b, '.') && strspn(b, "0123456789") == 0) {
            p->at += n;
            strcpy(name, b);
            return var + 1;
        }
    }
    return 0;
}

static float primary(Parser *p) {
    char name[32], *end;
    skip(p);
    if (*p->at == '(') {
        p->at++;
        float v = expr(p);
        skip(p);
        return *p->at == ')' ? (p->at++, v) : error(p, "expected ')'");
    }
    if (*p->at == '-') return p->at++, -primary(p);
    if ((*p->at >= '0' && *p->at <= '9') || *p->at == '.') {
        float v = (float) strtod_c(p->at, &end);
        if (end == p->at) return error(p, "bad number");
        p->at = end;
        return v;
    }
    int kind = reference(p, name), i = kind ? id(p->env, kind - 1, name, 0) : -1, clock = kind == 1 && !strcmp(name, "time");
    if (!kind) return error(p, *p->at ? "unexpected character" : "unexpected end");
    if (i < 0 && !clock && kind == 1 && p->env->strict > 0) return error(p, "unknown query");
    if (i < 0 && !clock && kind == 1 && !p->env->strict) put(&p->env->warn, "%sunknown query q.%s", p->env->warn.n ? "\n" : "", name);
    if (i < 0 && (i = id(p->env, kind - 1, name, 1)) < 0) return error(p, "too many names");
    if (!p->var) return 0;
    if (kind == 2 || clock) return kind == 2 ? p->var[i] : p->clock;
    p->failed |= i >= p->nq;
    return i < p->nq ? p->q[i] : 0;
}

/* term: primary (('*' | '/') primary)*; expr: term (('+' | '-') term)*. */
static float binary(Parser *p, int sum) {
    float v = sum ? binary(p, 0) : primary(p);
    for (;;) {
        skip(p);
        char c = *p->at;
        if (p->err[0] || (sum ? c != '+' && c != '-' : c != '*' && c != '/')) return v;
        p->at++;
        float w = sum ? binary(p, 0) : primary(p);
        p->failed |= c == '/' && w == 0;
        v = c == '+' ? v + w : c == '-' ? v - w : c == '*' ? v * w : w ? v / w : 0;
    }
}

static float expr(Parser *p) {
    return binary(p, 1);
}

static float statement(Parser *p) {
    char name[32];
    const char *start = (skip(p), p->at);
    if (reference(p, name) == 2 && (skip(p), *p->at == '=' && p->at[1] != '=')) {
        int i = id(p->env, 1, name, !p->var);
        p->at++;
        float v = expr(p);
        if (i < 0) return error(p, "too many names");
        if (p->var) p->var[i] = v;
        return v;
    }
    p->at = start;
    return expr(p);
}

/* The value of the whole script; p->err is set when it does not parse. */
static float program(Parser *p) {
    float v = 0;
    int statements = 0;
    for (skip(p); *p->at && !p->err[0]; skip(p)) {
        v = statement(p), statements++;
        skip(p);
        if (*p->at && *p->at++ != ';') error(p, "expected ';'");
    }
    if (!statements) error(p, "empty script");
    return v;
}

Env *molang_env(int strict) {
    Env *env = calloc(1, sizeof(Env));
    env->refs = 1, env->strict = strict;
    return env;
}

int molang_compile(Env *env, const char *source) {
    Parser p = {env, source, source};
    program(&p);
    if (!p.err[0] && env->ns == MAXSCRIPTS) snprintf(p.err, sizeof p.err, "more than %d scripts", MAXSCRIPTS);
    if (p.err[0]) return put(&env->warn, "%s%s", env->warn.n ? "\n" : "", p.err), -1;
    env->src[env->ns] = strdup(source);
    return env->ns++;
}

int molang_run(Env *env, int script, float *var, const float *q, int nq, double clock, float *out) {
    if (script < 0 || script >= env->ns) return -1;
    Parser p = {env, env->src[script], env->src[script], var, q, nq, clock};
    *out = program(&p);
    return p.failed || p.err[0] ? -1 : 0;
}

void molang_release(Env *env) {
    if (!env || --env->refs) return;
    for (int i = 0; i < env->ns; i++) free(env->src[i]);
    free(env->warn.p), free(env);
}

F(jlong, nCreate)(STATIC, jboolean strict) {
    return HANDLE(molang_env(strict));
}

F(void, nFree)(HANDLED) {
    molang_release(EH);
}

F(jint, nCompile)(HANDLED, jstring source) {
    char *s = cstr(e, source);
    int script = molang_compile(EH, s);
    free(s);
    return script;
}

static int named(JNIEnv *e, Env *env, int var, jstring name) {
    char *n = cstr(e, name);
    int i = id(env, var, bare(n, var), 1);
    free(n);
    return i;
}

F(jint, nQueryId)(HANDLED, jstring name) {
    return named(e, EH, 0, name);
}

F(jint, nVariableId)(HANDLED, jstring name) {
    return named(e, EH, 1, name);
}

F(jint, nQueryCount)(HANDLED) {
    return EH->nq;
}

F(jint, nVariableCount)(HANDLED) {
    return EH->nv;
}

F(jstring, nWarnings)(HANDLED) {
    return JNI(NewStringUTF, EH->warn.p ? EH->warn.p : "");
}
