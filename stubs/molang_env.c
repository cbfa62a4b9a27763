/*
 * Stand-in for the plusrenderer core's MolangEnv, not the real core: a small recursive-descent
 * compiler of the MoLang subset numbers, q.NAME / query.NAME, v.NAME / variable.NAME, + - * /,
 * unary minus, parentheses and statements v.NAME = EXPR separated by ';'. A script's value is
 * its last statement's. q.time reads the clock; in strict mode any other query not named by
 * queryId before is an error, otherwise a warning, and it gets an id.
 */
#include "core.h"

#define F(T, m) FN(T, MolangEnv, m)
#define EH PTR(Env, h)

typedef struct { Env *env; const char *at, *src; Script s; char err[128]; } Parser;

static int expr(Parser *p);

static void skip(Parser *p) {
    p->at += strspn(p->at, " \t\r\n");
}

static void emit(Parser *p, int op, int id, float v) {
    p->s.op = realloc(p->s.op, sizeof(Op) * (p->s.n + 1));
    p->s.op[p->s.n++] = (Op) {op, id, v};
}

static int error(Parser *p, const char *why) {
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

static int primary(Parser *p) {
    char name[32], *end;
    skip(p);
    if (*p->at == '(') {
        p->at++;
        if (!expr(p)) return 0;
        skip(p);
        return *p->at == ')' ? (p->at++, 1) : error(p, "expected ')'");
    }
    if (*p->at == '-') {
        p->at++;
        if (!primary(p)) return 0;
        emit(p, OP_NEG, 0, 0);
        return 1;
    }
    if ((*p->at >= '0' && *p->at <= '9') || *p->at == '.') {
        float v = strtof(p->at, &end);
        if (end == p->at) return error(p, "bad number");
        p->at = end;
        emit(p, OP_NUM, 0, v);
        return 1;
    }
    int kind = reference(p, name), known = kind ? id(p->env, kind - 1, name, 0) : -1;
    if (kind == 1 && !strcmp(name, "time")) emit(p, OP_TIME, id(p->env, 0, name, 1), 0);
    else if (kind) {
        if (known < 0 && kind == 1 && p->env->strict > 0) return error(p, "unknown query");
        if (known < 0 && kind == 1 && !p->env->strict) put(&p->env->warn, "%sunknown query q.%s", p->env->warn.n ? "\n" : "", name);
        if (known < 0 && (known = id(p->env, kind - 1, name, 1)) < 0) return error(p, "too many names");
        emit(p, kind == 1 ? OP_QUERY : OP_VAR, known, 0);
    } else return error(p, *p->at ? "unexpected character" : "unexpected end");
    return 1;
}

/* term: primary (('*' | '/') primary)*; expr: term (('+' | '-') term)*. */
static int binary(Parser *p, int sum) {
    if (!(sum ? binary(p, 0) : primary(p))) return 0;
    for (;;) {
        skip(p);
        char c = *p->at;
        if (sum ? c != '+' && c != '-' : c != '*' && c != '/') return 1;
        p->at++;
        if (!(sum ? binary(p, 0) : primary(p))) return 0;
        emit(p, c == '+' ? OP_ADD : c == '-' ? OP_SUB : c == '*' ? OP_MUL : OP_DIV, 0, 0);
    }
}

static int expr(Parser *p) {
    return binary(p, 1);
}

static int statement(Parser *p) {
    char name[32];
    const char *start = (skip(p), p->at);
    if (reference(p, name) == 2) {
        skip(p);
        if (*p->at == '=' && p->at[1] != '=') {
            p->at++;
            int v = id(p->env, 1, name, 1);
            if (!expr(p)) return 0;
            if (v < 0) return error(p, "too many names");
            emit(p, OP_SET, v, 0);
            return 1;
        }
    }
    p->at = start;
    return expr(p);
}

Env *molang_env(int strict) {
    Env *env = calloc(1, sizeof(Env));
    env->refs = 1, env->strict = strict;
    return env;
}

int molang_compile(Env *env, const char *source) {
    Parser p = {env, source, source};
    int ok = 1, statements = 0;
    while (ok) {
        skip(&p);
        if (!*p.at) break;
        if (statements++) emit(&p, OP_POP, 0, 0);
        ok = statement(&p);
        skip(&p);
        if (ok && *p.at && *p.at++ != ';') ok = error(&p, "expected ';'");
    }
    if (ok && !statements) ok = error(&p, "empty script");
    if (!ok) {
        put(&env->warn, "%s%s", env->warn.n ? "\n" : "", p.err);
        free(p.s.op);
        return -1;
    }
    env->s = realloc(env->s, sizeof(Script) * (env->ns + 1));
    env->s[env->ns] = p.s;
    return env->ns++;
}

void molang_release(Env *env) {
    if (!env || --env->refs) return;
    for (int i = 0; i < env->ns; i++) free(env->s[i].op);
    free(env->s), free(env->warn.p), free(env);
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
