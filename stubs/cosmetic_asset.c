/*
 * Stand-in for the plusrenderer core's asset parser and CosmeticAsset, not the real core.
 *
 * The asset text: UTF-8 lines, each a word and its arguments; blank lines and lines starting with
 * '#' are skipped. Pixels may run on over the following lines.
 *   cosmetic | nameplate          the first line, naming the kind; any other first line is invalid
 *   draft | legacy                STATUS_DRAFT, or (cosmetic only) STATUS_LEGACY
 *   requires NAME                 STATUS_SKIPPED unless NAME is a granted capability
 *   name TEXT
 *   texture W H RRGGBBAA...       W*H pixels
 *   indexed W H N...              W*H palette slot numbers, 0 to 255
 *   slot N RRGGBB                 a palette slot's default colour
 *   colorway ID N RRGGBB          the slot's colour in a colorway
 *   effect NAME W H RRGGBBAA...   an effect texture
 *   sound NAME TEXT               a sound whose bytes are TEXT
 *   clip NAME SECONDS             an animation clip
 *   layer BAND AARRGGBB           nameplate only: a layer in band 0 to 4
 *   oneshot NAME SECONDS          nameplate only: a one-shot
 *   molang CONTEXT SOURCE         nameplate only: a script in context 0 to 4, compiled to check it
 * A line that can't be read is an issue; in MODE_CLIENT any issue makes the asset invalid.
 */
#include "core.h"

#define F(T, m) FN(T, CosmeticAsset, m)
#define AH PTR(Asset, h)

typedef struct { char **line; int n, i; char *save; } Lines;

/* The next word of the statement; with cross, it may come from the following lines. */
static char *word(Lines *l, int cross) {
    char *t = strtok_r(NULL, " \t\r", &l->save);
    while (!t && cross && l->i + 1 < l->n) {
        t = strtok_r(l->line[++l->i], " \t\r", &l->save);
        if (t && *t == '#') t = NULL;
    }
    return t;
}

/* The rest of the line, or NULL when it is empty. */
static char *rest(Lines *l) {
    char *t = l->save;
    while (t && (*t == ' ' || *t == '\t')) t++;
    if (!t || !*t) return NULL;
    l->save = t + strlen(t);
    for (char *end = l->save; end > t && end[-1] == '\r';) *--end = 0;
    return t;
}

static int number(const char *t, long lo, long hi, int *out) {
    char *end;
    long v = t ? strtol(t, &end, 10) : 0;
    if (!t || end == t || *end || v < lo || v > hi) return 0;
    *out = (int) v;
    return 1;
}

static int hex(const char *t, int digits, uint32_t *out) {
    if (!t || (int) strspn(t, "0123456789abcdefABCDEF") != digits || t[digits]) return 0;
    *out = (uint32_t) strtoul(t, NULL, 16);
    return 1;
}

static int seconds(const char *t, float *out) {
    char *end;
    double v = t ? strtod_c(t, &end) : 0;
    if (!t || end == t || *end || !(v > 0)) return 0;
    *out = (float) v;
    return 1;
}

static int name(const char *t, char *out) {
    if (!t || strlen(t) > 31) return 0;
    strcpy(out, t);
    return 1;
}

/* W H and W*H pixels, hex RRGGBBAA or slot numbers. */
static int texture(Lines *l, Tex *t, int indexed) {
    int w, h, ok = number(word(l, 0), 1, 1024, &w) && number(word(l, 0), 1, 1024, &h) && w * h <= 1 << 20;
    uint32_t *px = ok ? malloc(sizeof(uint32_t) * w * h) : NULL;
    for (int i = 0; ok && i < w * h; i++) {
        int slot;
        char *p = word(l, 1);
        ok = indexed ? number(p, 0, 255, &slot) && (px[i] = slot, 1) : hex(p, 8, &px[i]);
    }
    if (!ok) return free(px), 0;
    t->w = w, t->h = h, t->indexed = indexed, t->px = px;
    return 1;
}

static int granted(const char *need, const char *caps) {
    size_t n = strlen(need);
    for (const char *c = caps; c && *c; c = strchr(c, '\n') ? strchr(c, '\n') + 1 : "") {
        if (!strncmp(c, need, n) && (c[n] == '\n' || !c[n])) return 1;
    }
    return 0;
}

/* Reads one statement; 0 when its line can't be read. */
static int statement(Asset *a, Lines *l, const char *w, const char *caps, int *flags) {
    int np = a->kind == NAMEPLATE_ASSET, n, slot;
    uint32_t rgb;
    char *t;
    if (!strcmp(w, "draft")) *flags |= 1;
    else if (!strcmp(w, "legacy") && !np) *flags |= 2;
    else if (!strcmp(w, "requires")) {
        if (!(t = word(l, 0))) return 0;
        if (!granted(t, caps)) *flags |= 4;
    } else if (!strcmp(w, "name")) {
        if (!(t = rest(l))) return 0;
        snprintf(a->name, sizeof a->name, "%s", t);
    } else if (!strcmp(w, "texture") || !strcmp(w, "indexed")) {
        if (a->ntex == MAXITEMS || !texture(l, &a->tex[a->ntex], w[0] == 'i')) return 0;
        a->ntex++;
    } else if (!strcmp(w, "effect")) {
        if (a->neff == MAXITEMS || !name(word(l, 0), a->eff[a->neff].name) || !texture(l, &a->eff[a->neff], 0)) return 0;
        a->neff++;
    } else if (!strcmp(w, "slot")) {
        if (!number(word(l, 0), 0, 255, &slot) || !hex(word(l, 0), 6, &rgb)) return 0;
        a->def[slot] = rgb;
    } else if (!strcmp(w, "colorway")) {
        if (a->ncw == 64 || !number(word(l, 0), 0, 1 << 30, &n) || !number(word(l, 0), 0, 255, &slot) || !hex(word(l, 0), 6, &rgb)) return 0;
        int *cw = a->cw[a->ncw++];
        cw[0] = n, cw[1] = slot, cw[2] = rgb;
    } else if (!strcmp(w, "sound")) {
        Item *s = &a->snd[a->nsnd];
        if (a->nsnd == MAXITEMS || !name(word(l, 0), s->name) || !(t = rest(l))) return 0;
        s->data = strdup(t), s->n = strlen(t);
        a->nsnd++;
    } else if (!strcmp(w, "clip") || (np && !strcmp(w, "oneshot"))) {
        Item *s = w[0] == 'c' ? &a->clip[a->nclip] : &a->shot[a->nshot];
        int *count = w[0] == 'c' ? &a->nclip : &a->nshot;
        if (*count == MAXITEMS || !name(word(l, 0), s->name) || !seconds(word(l, 0), &s->seconds)) return 0;
        (*count)++;
    } else if (np && !strcmp(w, "layer")) {
        if (a->nlayer == MAXLAYERS || !number(word(l, 0), 0, 4, &a->band[a->nlayer]) || !hex(word(l, 0), 8, &a->argb[a->nlayer])) return 0;
        a->nlayer++;
    } else if (np && !strcmp(w, "molang")) {
        Item *s = &a->mol[a->nmol];
        if (a->nmol == MAXITEMS || !number(word(l, 0), 0, 4, &s->n) || !(t = rest(l))) return 0;
        Env *env = molang_env(-1);
        int ok = molang_compile(env, t) >= 0;
        molang_release(env);
        if (!ok) return 0;
        s->data = strdup(t);
        a->nmol++;
    } else return 0;
    return !word(l, 0);
}

Asset *asset_parse(JNIEnv *e, jbyteArray bytes, int kind, int mode, jlong identity, jstring capabilities) {
    Asset *a = calloc(1, sizeof(Asset));
    int len = LEN(e, bytes), flags = 0, first = 1;
    char *text = calloc(len + 1, 1), *caps = cstr(e, capabilities), **lines = malloc(sizeof(char *) * (len + 1));
    JNI(GetByteArrayRegion, bytes, 0, len, (jbyte *) text);
    a->refs = 1, a->kind = kind, a->mode = mode, a->identity = identity;
    memset(a->def, -1, sizeof a->def);
    Lines l = {lines, split(text, lines, len + 1), 0, NULL};
    char *kept = memcpy(malloc(len + 1), text, len + 1);
    for (; l.i < l.n; l.i++) {
        int at = l.i;
        char *w = strtok_r(l.line[at], " \t\r", &l.save);
        if (w && *w != '#') {
            int ok = first ? !strcmp(w, kind ? "nameplate" : "cosmetic") && !word(&l, 0) : statement(a, &l, w, caps, &flags);
            if (!ok) {
                char *line = kept + (l.line[at] - text), *last = kept + (l.line[l.i] - text);
                put(&a->issues, "%s{\"line\":%d,\"text\":", a->nissues++ ? "," : "", at + 1);
                putq(&a->issues, line);
                put(&a->issues, "}");
                /* The lines its words ran on into are restored and read anew. */
                memcpy(l.line[at], line, last + strlen(last) - line), l.i = at;
            }
            if (first && !ok) flags |= 8, l.i = l.n;
            first = 0;
        }
    }
    if (first || flags & 8 || (a->nissues && mode != 1)) a->status = STATUS_INVALID;
    else a->status = flags & 4 ? STATUS_SKIPPED : flags & 1 ? STATUS_DRAFT : flags & 2 ? STATUS_LEGACY : STATUS_ASSET;
    free(text), free(kept), free(caps), free(lines);
    return a;
}

void asset_release(Asset *a) {
    if (!a || --a->refs) return;
    for (int i = 0; i < MAXITEMS; i++) free(a->tex[i].px), free(a->eff[i].px), free(a->snd[i].data), free(a->mol[i].data);
    free(a->issues.p);
    free(a);
}

int asset_loaded(Asset *a) {
    return a->status == STATUS_ASSET || a->status == STATUS_DRAFT;
}

int asset_color(Asset *a, int slot, int colorway, int n, const int *slots, const int *rgb) {
    for (int i = 0; i < n; i++) if (slots[i] == slot) return rgb[i] & 0xffffff;
    for (int i = 0; colorway >= 0 && i < a->ncw; i++) if (a->cw[i][0] == colorway && a->cw[i][1] == slot) return a->cw[i][2];
    return slot >= 0 && slot < 256 ? a->def[slot] : -1;
}

int asset_pixels(JNIEnv *e, Asset *a, Tex *t, int colorway, jintArray slots, jintArray rgb, jintArray size, jbyteArray out) {
    int n = t->w * t->h * 4, k = LEN(e, slots);
    if (room(e, NULL, out, n, "", "") || (size && room(e, NULL, size, 2, "", ""))) return -1;
    int *s = k ? JNI(GetIntArrayElements, slots, NULL) : NULL, *c = k ? JNI(GetIntArrayElements, rgb, NULL) : NULL;
    unsigned char *px = malloc(n);
    for (int i = 0; i < t->w * t->h; i++) {
        int rgb = t->indexed ? asset_color(a, t->px[i], colorway, k, s, c) : -1;
        uint32_t v = t->indexed ? (rgb < 0 ? 0 : (uint32_t) rgb << 8 | 0xff) : t->px[i];
        for (int j = 0; j < 4; j++) px[i * 4 + j] = v >> (24 - 8 * j);
    }
    JNI(SetByteArrayRegion, out, 0, n, (jbyte *) px);
    if (size) JNI(SetIntArrayRegion, size, 0, 2, &t->w);
    if (k) JNI(ReleaseIntArrayElements, slots, s, JNI_ABORT), JNI(ReleaseIntArrayElements, rgb, c, JNI_ABORT);
    free(px);
    return n;
}

jstring asset_json(JNIEnv *e, Asset *a, int what) {
    Buf b = {0};
    if (what == 0) {
        put(&b, "[%s]", a->issues.p ? a->issues.p : "");
        return take(e, &b);
    }
    put(&b, "{");
    if (what == 2) {
        put(&b, "\"name\":");
        putq(&b, a->name);
        put(&b, ",\"mode\":%d,\"identity\":%lld,", a->mode, (long long) a->identity);
    }
    if (a->kind == NAMEPLATE_ASSET) {
        put(&b, "\"layers\":%d,\"scripts\":%d,\"textures\":%d,\"oneShots\":%d}", a->nlayer, a->nmol, a->ntex, a->nshot);
    } else {
        put(&b, "\"textures\":%d,\"effectTextures\":%d,\"sounds\":%d,\"clips\":%d}", a->ntex, a->neff, a->nsnd, a->nclip);
    }
    return take(e, &b);
}

static int info(JNIEnv *e, Tex *t, int count, int index, jintArray out) {
    if (index < 0 || index >= count || room(e, NULL, out, 3, "", "")) return -1;
    JNI(SetIntArrayRegion, out, 0, 3, &t[index].w);
    return 0;
}

ASSET_NATIVES(CosmeticAsset, COSMETIC_ASSET)

F(jint, nTextureInfo)(HANDLED, jint index, jintArray out) {
    return info(e, AH->tex, AH->ntex, index, out);
}

F(jint, nResolveTexture)(HANDLED, jint index, jint colorway, jintArray slots, jintArray rgb, jintArray size, jbyteArray out) {
    if (index < 0 || index >= AH->ntex) return -1;
    return asset_pixels(e, AH, &AH->tex[index], colorway, slots, rgb, size, out);
}

F(jlong, nTextureKey)(HANDLED, jint index, jint colorway, jintArray slots, jintArray rgb) {
    if (index < 0 || index >= AH->ntex) return -1;
    int n = LEN(e, slots), s[n + 1], v[n + 1];
    uint64_t k = mix(mix(mix(AH->identity) ^ (uint32_t) index) ^ (uint32_t) colorway);
    if (n) JNI(GetIntArrayRegion, slots, 0, n, s), JNI(GetIntArrayRegion, rgb, 0, n, v);
    for (int i = 0; i < n; i++) k = mix(k ^ ((uint64_t) (uint32_t) s[i] << 32 | (uint32_t) v[i]));
    return k;
}

F(jint, nEffectTextureCount)(HANDLED) {
    return AH->neff;
}

F(jint, nEffectTextureInfo)(HANDLED, jint index, jintArray out) {
    return info(e, AH->eff, AH->neff, index, out);
}

F(jint, nEffectTexture)(HANDLED, jint index, jbyteArray out) {
    if (index < 0 || index >= AH->neff) return -1;
    return asset_pixels(e, AH, &AH->eff[index], -1, NULL, NULL, NULL, out);
}

F(jint, nSoundCount)(HANDLED) {
    return AH->nsnd;
}

F(jbyteArray, nSound)(HANDLED, jint index) {
    return index < 0 || index >= AH->nsnd ? NULL : bytes(e, AH->snd[index].data, AH->snd[index].n);
}
