/*
 * Stand-in for the plusrenderer core's NameplateAsset, not the real core. A shader is one fragment
 * shader a layer that fills it with the layer's colour, in its dialect's form. Dialects take at
 * most 32, 32, 16, 8, 16 and 8 layers (in id order); more is that dialect's issue.
 */
#include "core.h"

#define F(T, m) FN(T, NameplateAsset, m)
#define AH PTR(Asset, h)
#define DIALECTS 6

static const char *DIALECT[] = {"core_330", "core_330_ubo", "legacy_150", "compat_130", "es_300", "sksl"};
static const char *CONTEXT[] = {"channel", "slot_color", "field", "text", "material"};
static const char *BAND[] = {"behind", "background", "over_background", "over_text", "badge"};
static const int LIMIT[] = {32, 32, 16, 8, 16, 8};

ASSET_NATIVES(NameplateAsset, NAMEPLATE_ASSET)

F(jint, nTexture)(HANDLED, jint index, jintArray size, jbyteArray out) {
    if (index < 0 || index >= AH->ntex) return -1;
    return asset_pixels(e, AH, &AH->tex[index], -1, NULL, NULL, size, out);
}

F(jstring, nShadersJson)(HANDLED, jint d) {
    static const char *VERSION[] = {"330 core", "330 core", "150", "130", "300 es"};
    Buf b = {0}, src = {0};
    put(&b, "[");
    for (int i = 0; d >= 0 && d < DIALECTS && i < AH->nlayer; i++) {
        uint32_t c = AH->argb[i];
        char rgba[64];
        C_NUMBERS(snprintf(rgba, sizeof rgba, "%.3f, %.3f, %.3f, %.3f", (c >> 16 & 255) / 255.0, (c >> 8 & 255) / 255.0, (c & 255) / 255.0, (c >> 24) / 255.0));
        src.n = 0;
        if (d == 5) put(&src, "half4 main(float2 coord) {\n    return half4(%s);\n}\n", rgba);
        else {
            put(&src, "#version %s\n%s%s%s", VERSION[d], d == 4 ? "precision mediump float;\n" : "",
                    d == 1 ? "layout(std140) uniform Plate {\n    vec4 tint;\n};\n" : "", d == 3 ? "" : "out vec4 fragColor;\n");
            put(&src, "void main() {\n    %s = %svec4(%s);\n}\n", d == 3 ? "gl_FragColor" : "fragColor", d == 1 ? "tint * " : "", rgba);
        }
        put(&b, "%s{\"band\":%d,\"source\":", i ? "," : "", AH->band[i]);
        putq(&b, src.p);
        put(&b, "}");
    }
    free(src.p);
    put(&b, "]");
    return take(e, &b);
}

F(jstring, nDialectIssuesJson)(HANDLED, jint d) {
    Buf b = {0};
    if (d < 0 || d >= DIALECTS) put(&b, "[{\"dialect\":%d,\"text\":\"no dialect %d\"}]", d, d);
    else if (AH->nlayer > LIMIT[d]) put(&b, "[{\"dialect\":\"%s\",\"text\":\"%d layers, the dialect takes %d\"}]", DIALECT[d], AH->nlayer, LIMIT[d]);
    else put(&b, "[]");
    return take(e, &b);
}

F(jstring, nConstantsJson)(STATIC) {
    const char **names[] = {CONTEXT, BAND, DIALECT}, *list[] = {"contexts", "bands", "dialects"};
    int count[] = {5, 5, DIALECTS};
    Buf b = {0};
    for (int l = 0; l < 3; l++) {
        put(&b, "%s\"%s\":{", l ? "," : "{", list[l]);
        for (int i = 0; i < count[l]; i++) put(&b, "%s\"%s\":%d", i ? "," : "", names[l][i], i);
        put(&b, "}");
    }
    put(&b, "}");
    return take(e, &b);
}

F(jstring, nCheckMolangJson)(STATIC, jstring source, jint context) {
    char *s = cstr(e, source);
    Env *env = molang_env(-1);
    int ok = molang_compile(env, s) >= 0;
    Buf b = {0};
    put(&b, "{\"compiles\":%s,\"issues\":[", ok ? "true" : "false");
    if (!ok) putq(&b, env->warn.p);
    if (context < 0 || context > 4) put(&b, "%s\"no context %d\"", ok ? "" : ",", context);
    for (int var = 0; var < 2; var++) {
        put(&b, var ? "],\"variables\":[" : "],\"queries\":[");
        for (int i = 0; i < (var ? env->nv : env->nq); i++) put(&b, i ? "," : ""), putq(&b, var ? env->v[i] : env->q[i]);
    }
    put(&b, "]}");
    molang_release(env);
    free(s);
    return take(e, &b);
}
