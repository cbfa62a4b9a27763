/*
 * Stand-in for the plusrenderer core's Nameplates, not the real core. out: the header, the tag
 * records, a directory entry a tag (where its head starts in out, its words, its status), then
 * each tag's head and ops: a rect over the background a layer, in band order, OP_BAND_LAYER_KIND
 * being band << 16 | layer << 8 | kind. A glyph whose x goes back starts the next line; the widest
 * line sets the background, the alignment places the name line. Signal lane 0 is sneaking (0 to
 * 1): the sneak alpha is 255 less 223 times it. TAG_DETAIL is the motion tier, TAG_VARIANT a
 * running one-shot's index + 1. Custom colours go by layer index. Only a known asset, a name line
 * among 1 to 3 lines and FLAG_DISPLAY give ops (STATUS_OK). A fallback's strip id is its tag's
 * index; its strip is a texel a layer, the layer's colour with the sneak alpha.
 */
#include "core.h"

#define F(T, m) FN(T, Nameplates, m)
#define NH PTR(E, h)
#define ASSETS 16

enum { ASSET, VARIANT, FLAGS, DETAIL, LINE_COUNT, NAME_LINE, ALIGN, NAME_X, NAME_WIDTH, LINE_WIDTH_0 = 10, BG_X0 = 13,
    BG_Y0, BG_X1, BG_Y1, EXTERNAL_COLOR, SNEAK_ALPHA, GLYPH_OFFSET, GLYPH_COUNT, COLOR_OFFSET, COLOR_COUNT, TAG_INTS = 24 };
enum { OK, VANILLA, UNKNOWN_ASSET, BAD_ROW, DISABLED };
enum { HEADER = 3, DIR_WORDS = 3, TAG_HEAD = 8, OP_WORDS = 8, SIGNAL_FLOATS = 24 };

typedef struct {
    Signals s;
    int ncustom[ASSETS], slot[ASSETS][MAXLAYERS], rgb[ASSETS][MAXLAYERS], shot[ASSETS];
    double shotAt[ASSETS];
} W;

typedef struct { Node n; int ran, count, alpha; uint32_t colour[MAXLAYERS], texel[MAXLAYERS]; } Job;
typedef struct { Node n; int count; uint32_t texel[MAXLAYERS]; } Strip;
typedef struct { Node n; char *rgba; } Vanilla;

typedef struct {
    Engine x;
    int motion, layout;
    Asset *asset[ASSETS];
    Node *jobs;
    Strip *strips;
    Vanilla *vanilla;
} E;

static W *wearer(E *x, jlong id) {
    return node(&x->x.wearers, id, sizeof(W));
}

static Asset *known(E *x, int id) {
    return id >= 0 && id < ASSETS ? x->asset[id] : NULL;
}

/* The tag's directory status, and its asset when that is OK. */
static int status(E *x, const int *t, Asset **a) {
    *a = NULL;
    if (t[ASSET] < 0) return VANILLA;
    if (!known(x, t[ASSET])) return UNKNOWN_ASSET;
    if (t[NAME_LINE] < 0 || t[NAME_LINE] >= t[LINE_COUNT] || t[LINE_COUNT] > 3) return BAD_ROW;
    if (!(t[FLAGS] & 1)) return DISABLED;
    *a = x->asset[t[ASSET]];
    return OK;
}

/* The words a frame over count tags needs, or -1. */
static int needed(JNIEnv *e, E *x, jintArray tags, int count) {
    if (count < 0) return fail(x->x.err, -1, "count %d is negative", count);
    if (room(e, x->x.err, tags, (long) count * TAG_INTS, "tags", "ints")) return -1;
    int n = HEADER + count * (TAG_INTS + DIR_WORDS + TAG_HEAD), t[TAG_INTS];
    Asset *a;
    for (int i = 0; i < count; i++) {
        JNI(GetIntArrayRegion, tags, i * TAG_INTS, TAG_INTS, t);
        if (status(x, t, &a) == OK) n += a->nlayer * OP_WORDS;
    }
    return n;
}

static void run(Job *j) {
    for (int i = 0; i < j->count; i++) j->texel[i] = (j->colour[i] & 0xffffff) | ((j->colour[i] >> 24) * j->alpha / 255) << 24;
    j->ran = 1;
}

/* Takes a job back: one that ran writes its strip. 1 when it had run. */
static int finish(E *x, Job *j) {
    int ran = j->ran;
    if (ran) {
        Strip *s = node(&x->strips, j->n.id, sizeof(Strip));
        s->count = j->count;
        memcpy(s->texel, j->texel, sizeof s->texel);
        x->layout++;
    }
    free(j);
    return ran;
}

static Job *next_job(E *x) {
    Node *j = x->jobs;
    if (j) x->jobs = j->next, j->next = NULL;
    return (Job *) j;
}

/* Works out tag i: its record, directory entry, head and ops from word at; the next free word. */
static int tag(E *x, jlong id, double clock, const int *t, const float *sig, const float *g, int *o, int count, int i, int at) {
    W *w = wearer(x, id);
    int *rec = o + HEADER + i * TAG_INTS, *dir = o + HEADER + count * TAG_INTS + i * DIR_WORDS, *head = o + at, ops = 0;
    int lines = t[LINE_COUNT] < 1 ? 1 : t[LINE_COUNT] > 3 ? 3 : t[LINE_COUNT], line = t[NAME_LINE] < 0 || t[NAME_LINE] > 2 ? 0 : t[NAME_LINE];
    int width[3] = {0, 0, 0}, at_line = 0, wide = 0, asset = t[ASSET];
    float start = 0, sneak = w->s.overrides & 1 ? w->s.signal[0] : sig[0];
    for (int k = t[GLYPH_OFFSET]; k < t[GLYPH_OFFSET] + t[GLYPH_COUNT]; k++) {
        if (k == t[GLYPH_OFFSET] || (g[k * 2] < g[k * 2 - 2] && at_line < lines - 1)) at_line += k != t[GLYPH_OFFSET], start = g[k * 2];
        if (lroundf(g[k * 2] + g[k * 2 + 1] - start) > width[at_line]) width[at_line] = lroundf(g[k * 2] + g[k * 2 + 1] - start);
        if (width[at_line] > wide) wide = width[at_line];
    }
    int name = width[line];
    Asset *a;
    memcpy(rec, t, sizeof(int) * TAG_INTS);
    memcpy(rec + LINE_WIDTH_0, width, sizeof width);
    rec[NAME_WIDTH] = name, rec[NAME_WIDTH + 1] = 0;
    rec[DETAIL] = x->motion;
    rec[NAME_X] = t[ALIGN] == 0 ? -wide / 2 : t[ALIGN] == 1 ? wide - wide / 2 - name : -name / 2;
    rec[BG_X0] = -wide / 2 - 1, rec[BG_Y0] = -1, rec[BG_X1] = wide - wide / 2 + 1, rec[BG_Y1] = (lines - 1) * 10 + 8;
    rec[SNEAK_ALPHA] = 255 - lroundf(223 * (sneak < 0 ? 0 : sneak > 1 ? 1 : sneak));
    rec[VARIANT] = rec[23] = 0;
    dir[0] = at, dir[2] = status(x, t, &a);
    memset(head, 0, sizeof(int) * TAG_HEAD);
    head[1] = -lines * 10;
    head[3] = a ? (a->nshot ? 1 : 2) : 0;
    if (a && w->shot[asset] && isnan(w->shotAt[asset])) w->shotAt[asset] = clock;
    if (a && w->shot[asset] && clock - w->shotAt[asset] < a->shot[w->shot[asset] - 1].seconds) rec[VARIANT] = w->shot[asset];
    Job *job = a && (t[FLAGS] & 24) == 8 ? calloc(1, sizeof(Job)) : NULL;
    for (int band = 0; a && band < 5; band++) {
        for (int l = 0; l < a->nlayer; l++) {
            if (a->band[l] != band) continue;
            uint32_t argb = t[FLAGS] & 32 ? (uint32_t) t[EXTERNAL_COLOR] : a->argb[l];
            for (int k = 0; k < w->ncustom[asset]; k++) if (w->slot[asset][k] == l) argb = (argb & 0xff000000) | (w->rgb[asset][k] & 0xffffff);
            int op[OP_WORDS] = {rec[BG_X0], rec[BG_Y0], rec[BG_X1], rec[BG_Y1], argb, band << 16 | l << 8};
            memcpy(head + TAG_HEAD + ops++ * OP_WORDS, op, sizeof op);
            head[2] |= band == 1;
            if (job) job->colour[l] = argb;
        }
    }
    head[4] = ops;
    dir[1] = TAG_HEAD + ops * OP_WORDS;
    if (job) {
        job->n.id = i, job->count = a->nlayer, job->alpha = rec[SNEAK_ALPHA];
        Node **end = &x->jobs;
        while (*end) end = &(*end)->next;
        *end = &job->n;
    }
    return at + dir[1];
}

F(jint, nFrame)(HANDLED, jdouble clock, jlongArray wearers, jint count, jintArray tags, jfloatArray signals, jfloatArray glyphs, jintArray colors, jintArray out) {
    E *x = NH;
    if (x->x.fault) return x->x.fault = 0, fail(x->x.err, -2, "injected fault");
    int need = needed(e, x, tags, count), ng = LEN(e, glyphs) / 2, nc = LEN(e, colors), bad = -1;
    if (need < 0 || room(e, x->x.err, wearers, count, "wearers", "wearers") || room(e, x->x.err, signals, (long) count * SIGNAL_FLOATS, "signals", "floats")
            || room(e, x->x.err, out, need, "out", "ints")) return -1;
    int *t = JNI(GetIntArrayElements, tags, NULL);
    for (int i = 0; i < count; i++) {
        int *r = t + i * TAG_INTS;
        if (r[GLYPH_OFFSET] < 0 || r[GLYPH_COUNT] < 0 || r[GLYPH_OFFSET] + r[GLYPH_COUNT] > ng) bad = i;
        if (r[COLOR_OFFSET] < 0 || r[COLOR_COUNT] < 0 || r[COLOR_OFFSET] + r[COLOR_COUNT] > nc) bad = i;
    }
    if (bad < 0) {
        int *o = JNI(GetIntArrayElements, out, NULL);
        float *s = JNI(GetFloatArrayElements, signals, NULL), *g = ng ? JNI(GetFloatArrayElements, glyphs, NULL) : NULL;
        jlong *id = JNI(GetLongArrayElements, wearers, NULL);
        for (int i = 0, at = HEADER + count * (TAG_INTS + DIR_WORDS); i < count; i++) {
            at = tag(x, id[i], clock, t + i * TAG_INTS, s + i * SIGNAL_FLOATS, g, o, count, i, at);
        }
        o[0] = count, o[1] = need, o[2] = x->layout;
        JNI(ReleaseIntArrayElements, out, o, 0);
        JNI(ReleaseFloatArrayElements, signals, s, JNI_ABORT);
        if (g) JNI(ReleaseFloatArrayElements, glyphs, g, JNI_ABORT);
        JNI(ReleaseLongArrayElements, wearers, id, JNI_ABORT);
    }
    JNI(ReleaseIntArrayElements, tags, t, JNI_ABORT);
    return bad < 0 ? count : fail(x->x.err, -1, "tag %d's glyphs or colors lie outside their arrays", bad);
}

F(jlong, nCreate)(STATIC) {
    return HANDLE(calloc(1, sizeof(E)));
}

F(void, nFree)(HANDLED) {
    for (int i = 0; i < ASSETS; i++) asset_release(NH->asset[i]);
    for (Vanilla *v = NH->vanilla; v; v = (Vanilla *) v->n.next) free(v->rgba);
    free_nodes(&NH->x.wearers), free_nodes(&NH->jobs), free_nodes(&NH->strips), free_nodes(&NH->vanilla);
    free(NH);
}

F(jint, nAddAsset)(HANDLED, jlong asset) {
    int id = 0;
    while (id < ASSETS && NH->asset[id]) id++;
    if (!asset_loaded(PTR(Asset, asset)) || id == ASSETS) return fail(NH->x.err, -1, "the asset is not loaded, or %d are", ASSETS);
    (NH->asset[id] = PTR(Asset, asset))->refs++;
    return id;
}

F(void, nRemoveAsset)(HANDLED, jint id) {
    if (!known(NH, id)) return;
    asset_release(NH->asset[id]);
    NH->asset[id] = NULL;
    for (W *w = (W *) NH->x.wearers; w; w = (W *) w->s.n.next) w->ncustom[id] = w->shot[id] = 0;
}

F(jint, nSetMotion)(HANDLED, jint motion) {
    if (motion < 0 || motion > 2) return fail(NH->x.err, -1, "no motion tier %d", motion);
    NH->motion = motion;
    return 0;
}

F(jint, nSetVanillaTexture)(HANDLED, jstring id, jint w, jint hh, jbyteArray rgba) {
    int n = LEN(e, rgba);
    if (w <= 0 || hh <= 0 || n != w * hh * 4) return fail(NH->x.err, -1, "a %dx%d texture takes %d bytes, not %d", w, hh, w * hh * 4, n);
    char *name = cstr(e, id);
    uint64_t key = 0;
    for (char *p = name; *p; p++) key = mix(key ^ (unsigned char) *p);
    Vanilla *v = node(&NH->vanilla, key, sizeof(Vanilla));
    v->rgba = realloc(v->rgba, n);
    JNI(GetByteArrayRegion, rgba, 0, n, (jbyte *) v->rgba);
    free(name);
    return 0;
}

F(jint, nNeededWords)(HANDLED, jintArray tags, jint count) {
    return needed(e, NH, tags, count);
}

F(jint, nSetCustomColors)(HANDLED, jlong id, jint asset, jintArray slots, jintArray rgb) {
    int n = LEN(e, slots);
    if (n != LEN(e, rgb) || n > MAXLAYERS || !known(NH, asset)) {
        return fail(NH->x.err, -1, "%d slots for %d colors (%d at most), for asset %d", n, LEN(e, rgb), MAXLAYERS, asset);
    }
    W *w = wearer(NH, id);
    w->ncustom[asset] = n;
    JNI(GetIntArrayRegion, slots, 0, n, w->slot[asset]);
    JNI(GetIntArrayRegion, rgb, 0, n, w->rgb[asset]);
    return 0;
}

F(jboolean, nClearCustomColors)(HANDLED, jlong id, jint asset) {
    W *w = node(&NH->x.wearers, id, 0);
    int had = w && asset >= 0 && asset < ASSETS && w->ncustom[asset];
    if (had) w->ncustom[asset] = 0;
    return had;
}

F(jint, nFire)(HANDLED, jlong id, jint asset, jint shot) {
    if (!known(NH, asset)) return fail(NH->x.err, -1, "no asset %d", asset);
    if (shot < 0 || shot >= NH->asset[asset]->nshot) return 0;
    W *w = wearer(NH, id);
    w->shot[asset] = shot + 1;
    w->shotAt[asset] = NAN;
    return 1;
}

F(jint, nStripLayout)(HANDLED) {
    return NH->layout;
}

F(jint, nStripTexels)(HANDLED, jint id, jintArray out) {
    Strip *s = node(&NH->strips, id, 0);
    if (!s) return fail(NH->x.err, -1, "no strip %d", id);
    if (room(e, NH->x.err, out, s->count, "out", "ints")) return -1;
    JNI(SetIntArrayRegion, out, 0, s->count, (jint *) s->texel);
    return s->count;
}

F(jint, nPendingFallbacks)(HANDLED) {
    return nodes(&NH->jobs);
}

F(jint, nRunFallbacks)(HANDLED, jint limit) {
    int n = 0;
    for (Job *j; n < limit && (j = next_job(NH)); n++) run(j), finish(NH, j);
    return limit < 0 ? fail(NH->x.err, -1, "limit %d is negative", limit) : n;
}

F(jlong, nTakeFallback)(HANDLED) {
    return HANDLE(next_job(NH));
}

F(jboolean, nRunFallback)(STATIC, jlong job) {
    run(PTR(Job, job));
    return 1;
}

F(jint, nFinishFallback)(HANDLED, jlong job) {
    return finish(NH, PTR(Job, job));
}

F(void, nFreeFallback)(STATIC, jlong job) {
    free(PTR(Job, job));
}

ENGINE_NATIVES(Nameplates, W)
