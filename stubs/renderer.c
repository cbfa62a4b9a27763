/*
 * Stand-in for the plusrenderer core's Renderer, not the real core: a box per part, in pixels, y
 * up, feet at 0 (build divides by 16); angles in degrees. Identities are splitmix64 mixes.
 * A playing slot's age loops at its length and turns its boxes about y by 360 * age / length.
 * Light 0 to 15 (default 15) sets the grey; a sheet shows frame floor(clock) mod frames; elytra
 * tilt 30 degrees a pose and 45 a fall. layout() counts loads and clears. A run: slot, first
 * index, index count. Signal lanes 0 to 2: velocity, which a physics ring moves halfway to each
 * frame, shifting the bones; 3 to 10: the emote cancel inputs, in the order of their bits.
 * A seed (the wearer's id, or its seed wearer's) shifts its animations by (seed & 255) / 256.
 * DETAIL_REDUCED and MOTION_REDUCED drop physics, DETAIL_MINIMAL the animation; MOTION_OFF holds
 * the ages. An asset is a box on the body named after it, sized from its first texture; an
 * emote's box goes to its props slot, shown while it poses. A host variable named after a part
 * turns that bone. fireEffect raises SOURCE_REACTION events, an event bit all the assets' effects:
 * a particle is a quad half a block wide at its slot's first box, fading over its life, tinted by
 * palette slot 0 as the wearer's effect colours resolve it. Controllers keep their initial state.
 * Shaped input: parts, queries, signals, events, detail, root, variables, play, role, hold, each
 * count times its size. Shaped output: bones, runs (1 a shown slot), locators (bones placed by root
 * and role), colorway, part deltas (9 values and a 0), emote status.
 */
#include "core.h"

#define F(T, m) FN(T, Renderer, m)
#define SLOTS 256
#define PART 12
#define MAXNAMES 32
#define RAD(d) ((d) * M_PI / 180)

enum { EMPTY, PLAYER, COSMETIC, CAPE, ELYTRA, ASSET, EMOTE, PROPS };
enum { CORE_SPACE, JAVA_MODEL_SPACE };
enum { MOTION_FULL, MOTION_REDUCED, MOTION_OFF };
enum { PHYSICS_ON, PHYSICS_OWN, PHYSICS_OFF };
enum { DETAIL_FULL, DETAIL_REDUCED, DETAIL_MINIMAL };
enum { S_PARTS, S_QUERIES, S_ROOT, S_VARIABLES, S_PLAY, S_ROLE, S_COLORWAY, S_PART_DELTAS, S_HOLD, SECTION_INTS };
enum { I_SIGNALS, I_EVENTS, I_DETAIL, I_ROOT, I_VARIABLES, I_PLAY, I_ROLE, I_STRIDE, I_HOLD, INPUT_INTS };
enum { L_BONES, L_RUNS, L_LOCATORS, L_COLORWAY, L_PART_DELTAS, L_RUNS_AT, L_LOCATORS_AT, L_COLORWAY_AT, L_PART_DELTAS_AT,
    L_STRIDE, L_EMOTE, L_EMOTE_AT, LAYOUT_INTS };
enum { EMOTE_POSING = 1, EMOTE_ENDED = 2, EMOTE_CANCEL = 4, EMOTE_CANCEL_WALKING = 16, EMOTE_HELD = 4096 };

typedef struct { char name[32]; float o[3], s[3]; } Box;

typedef struct {
    int kind, visible, nbox, frames, pose, glow, playing;
    float scale, fall, len;
    double at, age;
    Box box[6];
    Asset *asset;
    int ncon;
    char state[8][32];
} Slot;

typedef struct {
    Signals s;
    jlong seed;
    int init, rings, colorway, ncustom, slots[8], rgb[8];
    float ring[3];
    double last;
} W;

typedef struct { int source, slot, texture; jlong wearer; float where[3]; double at, life; } Effect;

typedef struct { int nv, nr, bones; float *pos, *nrm, *uv; int *col, *idx, *bone, *run; jbyte *glow; } Mesh;

typedef struct {
    Engine x;
    int layout, nparts, nq, nvar, motion, physics, rig;
    float light;
    double now;
    jlong own;
    char var[MAXNAMES][32], part[MAXNAMES][32], query[MAXNAMES][32];
    float game[MAXNAMES][PART], value[MAXNAMES];
    Slot slot[SLOTS];
    Mesh view, mesh, skin;
    int nfx, first, nevents; /* the last pose's events are fx[first] on */
    Effect fx[64];
} R;

#define RH PTR(R, h)
#define GET(T, m, make, field, n) F(T, m)(HANDLED) { return make(e, RH->field, RH->n); }

static const char *PLAYER_PARTS[6] = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
static const float PLAYER_BOXES[6][6] = {{-4, 24, -4, 8, 8, 8}, {-4, 12, -2, 8, 12, 4}, {-8, 12, -2, 4, 12, 4},
        {4, 12, -2, 4, 12, 4}, {-4, 0, -2, 4, 12, 4}, {0, 0, -2, 4, 12, 4}};

#define BLANK " \t\r\n"

/* Whether a JSON text is an object: '{' first and '}' last. */
static int isobj(const char *s) {
    const char *t = s ? s + strlen(s) : NULL;
    while (t && t > s && strchr(BLANK, t[-1])) t--;
    return t && s[strspn(s, BLANK)] == '{' && t[-1] == '}';
}

/* The value after "key": in a JSON text, or NULL. */
static const char *field(const char *s, const char *key) {
    char k[64];
    snprintf(k, sizeof k, "\"%s\"", key);
    for (const char *p = s; (p = strstr(p, k)); p++) {
        const char *v = p + strlen(k) + strspn(p + strlen(k), BLANK);
        if (*v == ':') return v + 1 + strspn(v + 1, BLANK);
    }
    return NULL;
}

static Slot *fresh(R *r, int slot, int kind) {
    asset_release(r->slot[slot].asset);
    r->slot[slot] = (Slot) {.kind = kind, .visible = 1, .scale = 1, .frames = 1};
    r->layout++;
    return &r->slot[slot];
}

static void box(Slot *s, const char *name, float x, float y, float z, float w, float h, float d) {
    Box *b = &s->box[s->nbox++];
    *b = (Box) {.o = {x, y, z}, .s = {w, h, d}};
    snprintf(b->name, sizeof b->name, "%s", name);
}

static int anchor(const char *name) {
    for (int i = 0; name && i < 6; i++) if (!strcmp(name, PLAYER_PARTS[i])) return i;
    return -1;
}

/* A box w by h by w, centred on the player part a. */
static void anchored(Slot *s, const char *name, int a, float w, float h) {
    const float *p = PLAYER_BOXES[a];
    box(s, name, p[0] + p[3] / 2 - w / 2, p[1] + p[4] / 2 - h / 2, p[2] + p[5] / 2 - w / 2, w, h, w);
}

static int bones(R *r) {
    int n = 0;
    for (int s = 0; s < SLOTS; s++) n += r->slot[s].nbox;
    return n;
}

static void ages(R *r, double t) {
    r->now = t;
    for (int i = 0; r->motion != MOTION_OFF && i < SLOTS; i++) {
        Slot *s = &r->slot[i];
        if (!s->playing) continue;
        s->age = s->len > 0 ? fmod(t - s->at, s->len) : t - s->at;
        if (s->age < 0) s->age += s->len;
    }
}

/* The playing slot's turn in degrees, its age shifted by frac of its length. */
static double turn(Slot *s, double frac) {
    return s->playing && s->len > 0 ? 360 * fmod(s->age / s->len + frac, 1) : 0;
}

/* Turns p about x by pitch, then about y by yaw (radians). */
static void turnv(double *p, double pitch, double yaw) {
    double x = p[0], y = p[1] * cos(pitch) - p[2] * sin(pitch), z = p[1] * sin(pitch) + p[2] * cos(pitch);
    p[0] = x * cos(yaw) + z * sin(yaw);
    p[1] = y;
    p[2] = z * cos(yaw) - x * sin(yaw);
}

/* The visible boxes as quads, 4 vertices each, in the given space; returns the quad count. */
static int geom(R *r, Mesh *m, int space) {
    static const int FACE[6][4] = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
    int n = bones(r) * 24, v = 0, b = 0;
    float light = r->light < 0 ? 0 : r->light > 15 ? 15 : r->light;
    int grey = 0xff000000 | (int) (light / 15 * 255) * 0x010101;
    m->pos = realloc(m->pos, sizeof(float) * 3 * n + 1);
    m->nrm = realloc(m->nrm, sizeof(float) * 3 * n + 1);
    m->uv = realloc(m->uv, sizeof(float) * 2 * n + 1);
    m->col = realloc(m->col, sizeof(int) * n + 1);
    m->bone = realloc(m->bone, sizeof(int) * n + 1);
    m->glow = realloc(m->glow, n + 1);
    m->idx = realloc(m->idx, sizeof(int) * n / 4 * 6 + 1);
    m->run = realloc(m->run, sizeof(int) * 3 * SLOTS);
    m->nr = 0;
    for (int s = 0; s < SLOTS; s++) {
        Slot *sl = &r->slot[s];
        int first = v, frames = sl->frames ? sl->frames : 1, frame = ((int) floor(r->now) % frames + frames) % frames;
        double yaw = RAD(turn(sl, 0)), pitch = RAD(sl->kind == ELYTRA ? sl->pose * 30 + sl->fall * 45 : 0);
        for (int k = 0; k < sl->nbox; k++, b++) {
            Box *x = &sl->box[k];
            for (int f = 0; sl->visible && f < 24; f++, v++) {
                int c = FACE[f / 4][f % 4], q = f % 4;
                double p[3], nrm[3] = {0, 0, 0};
                for (int i = 0; i < 3; i++) p[i] = x->s[i] * ((c >> i & 1) - 0.5);
                nrm[f / 8] = f / 4 % 2 ? 1 : -1;
                turnv(p, pitch, yaw);
                turnv(nrm, pitch, yaw);
                for (int i = 0; i < 3; i++) {
                    m->pos[v * 3 + i] = (p[i] + x->o[i] + x->s[i] / 2) * sl->scale;
                    m->nrm[v * 3 + i] = nrm[i];
                }
                if (space == JAVA_MODEL_SPACE) m->pos[v * 3 + 1] = 24 - m->pos[v * 3 + 1], m->nrm[v * 3 + 1] *= -1;
                m->uv[v * 2] = q == 1 || q == 2;
                m->uv[v * 2 + 1] = ((q >= 2) + frame) / (float) frames;
                m->col[v] = grey;
                m->glow[v] = sl->glow;
                m->bone[v] = b;
            }
        }
        if (v > first) {
            int *run = m->run + 3 * m->nr++;
            run[0] = s, run[1] = first / 4 * 6, run[2] = (v - first) / 4 * 6;
        }
    }
    for (int q = 0; q < v / 4; q++) {
        static const int T[6] = {0, 1, 2, 0, 2, 3};
        for (int i = 0; i < 6; i++) m->idx[q * 6 + i] = q * 4 + T[i];
    }
    m->nv = v;
    m->bones = b;
    return v / 4;
}

/* A 3x4 matrix from 12 game-part floats (or none) turned by yaw degrees more, shifted by shift. */
static void bonem(float *m, const float *g, double yaw, const float *shift, int space) {
    double a[3] = {0, yaw, 0}, sc[3] = {1, 1, 1}, t[3] = {0, 0, 0}, f[3] = {1, space == JAVA_MODEL_SPACE ? -1 : 1, 1};
    for (int i = 0; g && i < 3; i++) a[i] += g[6 + i], sc[i] = g[9 + i], t[i] = g[3 + i] - g[i];
    double cx = cos(RAD(a[0])), sx = sin(RAD(a[0])), cy = cos(RAD(a[1])), sy = sin(RAD(a[1]));
    double cz = cos(RAD(a[2])), sz = sin(RAD(a[2]));
    double rot[3][3] = {{cy * cz, sx * sy * cz - cx * sz, cx * sy * cz + sx * sz},
            {cy * sz, sx * sy * sz + cx * cz, cx * sy * sz - sx * cz}, {-sy, sx * cy, cx * cy}};
    for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) m[i * 4 + j] = rot[i][j] * sc[j] * f[i] * f[j];
        m[i * 4 + 3] = (t[i] + shift[i]) * f[i];
    }
}

/* out = a * b, 3x4 matrices with an implied last row 0 0 0 1. */
static void mul(const float *a, const float *b, float *out) {
    for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 4; j++) {
            out[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + (j == 3) * a[i * 4 + 3];
        }
    }
}

/* A game part's position less its rest, rotation and scale, turned by yaw degrees. */
static void pdelta(const float *v, double yaw, float *out) {
    double d[3];
    for (int i = 0; i < 3; i++) d[i] = v[3 + i] - v[i];
    turnv(d, 0, RAD(yaw));
    for (int i = 0; i < 3; i++) out[i] = d[i], out[3 + i] = v[6 + i] + (i == 1) * yaw, out[6 + i] = v[9 + i];
}

static int delta(R *r, int slot, const char *name, float *out) {
    int p = slot >= 0 && slot < SLOTS && name ? name_id(r->part, &r->nparts, MAXNAMES, name, 0) : -1;
    if (p >= 0) pdelta(r->game[p], turn(&r->slot[slot], 0), out);
    return p >= 0;
}

/* Queues the effects called name (all when name is NULL) of the loaded assets. */
static int fire(R *r, jlong id, const char *name, int source) {
    int n = 0;
    for (int s = 0, texture = 0; s < SLOTS; s++) {
        Slot *sl = &r->slot[s];
        Asset *a = sl->kind == PROPS ? NULL : sl->asset;
        for (int i = 0; a && i < a->neff; i++) {
            if (name && strcmp(a->eff[i].name, name)) continue;
            n++;
            if (r->nfx == 64) continue;
            Effect *f = &r->fx[r->nfx++];
            f->source = source, f->slot = s, f->texture = texture + i, f->wearer = id;
            f->at = NAN, f->life = source == 2 ? 3.0 : 3.1;
            for (int k = 0; k < 3; k++) f->where[k] = sl->nbox ? sl->box[0].o[k] + sl->box[0].s[k] / 2 : 0;
        }
        if (a) texture += a->neff;
    }
    return n;
}

static int alive(R *r, Effect *f) {
    return !isnan(f->at) && r->now - f->at < f->life;
}

/* Ends the dead particles; the queued ones, last in fx, start now as this pose's events. */
static void effects(R *r) {
    int k = 0;
    for (int i = 0; i < r->nfx; i++) if (isnan(r->fx[i].at) || alive(r, &r->fx[i])) r->fx[k++] = r->fx[i];
    for (r->nfx = r->first = k; r->first > 0 && isnan(r->fx[r->first - 1].at); r->first--) r->fx[r->first - 1].at = r->now;
    r->nevents = k - r->first;
}

static W *wearer(R *r, jlong id) {
    W *w = node(&r->x.wearers, id, sizeof(W));
    if (!w->init) w->init = 1, w->seed = id, w->colorway = -1;
    return w;
}

static Slot *emote(R *r) {
    for (int s = 0; s < SLOTS; s++) if (r->slot[s].kind == EMOTE) return &r->slot[s];
    return NULL;
}

/* The shaped input's offsets from the section counts; its stride, or -1. */
static int inlay(const int *sec, int *o) {
    static const int size[SECTION_INTS] = {PART, 1, 12, 1, 2, 5, 0, 0, 1};
    static const int at[SECTION_INTS] = {-1, -1, I_ROOT, I_VARIABLES, I_PLAY, I_ROLE, -1, -1, I_HOLD};
    int n = sec[S_PARTS] * PART + sec[S_QUERIES];
    o[I_SIGNALS] = n, o[I_EVENTS] = n + SIGNALS, o[I_DETAIL] = n + SIGNALS + 1;
    n += SIGNALS + 2;
    for (int i = 0; i < SECTION_INTS; i++) {
        if (sec[i] < 0) return -1;
        if (at[i] >= 0) o[at[i]] = n, n += sec[i] * size[i];
    }
    return o[I_STRIDE] = n;
}

/* Reads the section counts and works out the input layout; its stride, or -1. */
static int readlayout(JNIEnv *e, jintArray sections, int *sec, int *in) {
    if (LEN(e, sections) != SECTION_INTS) return -1;
    JNI(GetIntArrayRegion, sections, 0, SECTION_INTS, sec);
    return inlay(sec, in);
}

/* The shaped output's counts and offsets; its stride. */
static int outlay(R *r, const int *sec, int *o) {
    int n = bones(r), runs = 0;
    for (int s = 0; s < SLOTS; s++) runs += r->slot[s].nbox > 0;
    o[L_BONES] = n, o[L_RUNS] = runs, o[L_LOCATORS] = n, o[L_COLORWAY] = sec[S_COLORWAY];
    o[L_PART_DELTAS] = sec[S_PART_DELTAS], o[L_EMOTE] = emote(r) != NULL;
    o[L_RUNS_AT] = n * 12;
    o[L_LOCATORS_AT] = o[L_RUNS_AT] + runs;
    o[L_COLORWAY_AT] = o[L_LOCATORS_AT] + n * 12;
    o[L_PART_DELTAS_AT] = o[L_COLORWAY_AT] + sec[S_COLORWAY];
    o[L_EMOTE_AT] = o[L_PART_DELTAS_AT] + sec[S_PART_DELTAS] * 10;
    return o[L_STRIDE] = o[L_EMOTE_AT] + o[L_EMOTE];
}

/* One wearer's record in, its share of out; shaped by sec and the layouts, or plain bones. */
static void wear(R *r, jlong id, int remember, const int *sec, const int *in, const int *lay, const float *rec, float *o,
        int space, int shaped) {
    W *w = remember ? wearer(r, id) : node(&r->x.wearers, id, 0);
    float sig[SIGNALS], ring[3] = {0, 0, 0}, still[3] = {0, 0, 0}, root[12] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}, role[12], place[12];
    int detail = (int) rec[in[I_DETAIL]], status = 0, pc = sec[S_PARTS];
    double base = 0;
    for (int i = 0; i < SIGNALS; i++) sig[i] = w && w->s.overrides >> i & 1 ? w->s.signal[i] : rec[in[I_SIGNALS] + i];
    if (r->motion == MOTION_REDUCED && detail < DETAIL_REDUCED) detail = DETAIL_REDUCED;
    if (w) w->last = r->now;
    if ((int) rec[in[I_EVENTS]]) fire(r, id, NULL, 2);
    if (w && detail < DETAIL_REDUCED && (r->physics == PHYSICS_ON || (r->physics == PHYSICS_OWN && id == r->own))) {
        w->rings = 1;
        for (int i = 0; i < 3; i++) ring[i] = w->ring[i] += (sig[i] - w->ring[i]) / 2;
    }
    Slot *em = emote(r);
    if (shaped && sec[S_PLAY] && em) {
        int clip = (int) rec[in[I_PLAY]];
        float age = rec[in[I_PLAY] + 1], len = clip >= 0 && clip < em->asset->nclip ? em->asset->clip[clip].seconds : 0;
        status = len <= 0 ? 0 : age < len ? EMOTE_POSING : EMOTE_ENDED;
        for (int lane = 3; status == EMOTE_POSING && lane < 11; lane++) {
            if (sig[lane] > 0) status = EMOTE_CANCEL | EMOTE_CANCEL_WALKING << (lane - 3);
        }
        if (status == EMOTE_POSING && sec[S_HOLD] && rec[in[I_HOLD]] != 0) status |= EMOTE_HELD;
        if (status & EMOTE_POSING) base = 360 * age / len;
    }
    for (int s = 0, b = 0, run = 0; s < SLOTS; s++) {
        Slot *sl = &r->slot[s];
        double frac = w ? (w->seed & 255) / 256.0 : 0, yaw = base + (detail < DETAIL_MINIMAL ? turn(sl, frac) : 0);
        for (int k = 0; k < sl->nbox; k++, b++) {
            int v = shaped && sec[S_VARIABLES] ? name_id(r->var, &r->nvar, 0, sl->box[k].name, 0) : -1;
            bonem(o + b * 12, b < pc ? rec + b * PART : NULL, yaw + (v >= 0 && v < sec[S_VARIABLES] ? rec[in[I_VARIABLES] + v] : 0), ring, space);
        }
        if (shaped && sl->nbox) o[lay[L_RUNS_AT] + run++] = sl->visible && (sl->kind != PROPS || status & EMOTE_POSING);
    }
    if (!shaped) return;
    if (sec[S_ROOT]) memcpy(root, rec + in[I_ROOT], sizeof root);
    bonem(role, NULL, sec[S_ROLE] ? rec[in[I_ROLE] + 4] : 0, sec[S_ROLE] ? rec + in[I_ROLE] + 1 : still, CORE_SPACE);
    mul(root, role, place);
    for (int b = 0; b < lay[L_BONES]; b++) mul(place, o + b * 12, o + lay[L_LOCATORS_AT] + b * 12);
    for (int i = 0; i < sec[S_COLORWAY]; i++) o[lay[L_COLORWAY_AT] + i] = w ? w->colorway : -1;
    for (int k = 0; k < sec[S_PART_DELTAS]; k++) {
        float *d = o + lay[L_PART_DELTAS_AT] + k * 10;
        memset(d, 0, sizeof(float) * 10);
        if (k < pc) pdelta(rec + k * PART, base, d);
    }
    if (lay[L_EMOTE]) o[lay[L_EMOTE_AT]] = status;
}

/* A frame over count wearers (the previewer alone when ids is NULL), shaped when sec is given. */
static int frames(JNIEnv *e, R *r, double t, jlongArray ids, int count, jintArray sections, jfloatArray input, int pc,
        int qc, int space, jfloatArray out) {
    int sec[SECTION_INTS] = {pc, qc}, in[INPUT_INTS], lay[LAYOUT_INTS], n = bones(r);
    if (r->x.fault) return r->x.fault = 0, fail(r->x.err, -2, "injected fault");
    if (space != CORE_SPACE && space != JAVA_MODEL_SPACE) return fail(r->x.err, -1, "no space %d", space);
    if (count < 0 || (sections ? readlayout(e, sections, sec, in) : inlay(sec, in)) < 0) {
        return fail(r->x.err, -1, "sections must hold %d counts and no count may be negative", SECTION_INTS);
    }
    if (!n) return fail(r->x.err, -2, "nothing is loaded");
    int ostride = sections ? outlay(r, sec, lay) : n * 12;
    if ((ids && room(e, r->x.err, ids, count, "wearers", "wearers")) || room(e, r->x.err, input, (long) count * in[I_STRIDE], "input", "floats")
            || room(e, r->x.err, out, (long) count * ostride, "out", "floats")) return -1;
    ages(r, t);
    float *I = JNI(GetFloatArrayElements, input, NULL), *O = JNI(GetFloatArrayElements, out, NULL);
    jlong *id = ids ? JNI(GetLongArrayElements, ids, NULL) : NULL;
    for (int i = 0; i < count; i++) wear(r, id ? id[i] : -1, id != NULL, sec, in, lay, I + i * in[I_STRIDE], O + i * ostride, space, sections != NULL);
    JNI(ReleaseFloatArrayElements, input, I, JNI_ABORT);
    JNI(ReleaseFloatArrayElements, out, O, 0);
    if (id) JNI(ReleaseLongArrayElements, ids, id, JNI_ABORT);
    effects(r);
    return ids ? count : n;
}

static int build(R *r, float yaw, float pitch, float distance, float targetY, float width, float height, double t) {
    if (!bones(r)) return fail(r->x.err, -2, "nothing is loaded");
    ages(r, t);
    int quads = geom(r, &r->view, CORE_SPACE);
    for (int v = 0; v < r->view.nv; v++) {
        float *p = r->view.pos + v * 3;
        double q[3] = {p[0] / 16, p[1] / 16 - targetY, p[2] / 16};
        turnv(q, 0, RAD(yaw));
        turnv(q, RAD(pitch), 0);
        double z = q[2] + distance < 0.01 ? 0.01 : q[2] + distance;
        p[0] = width / 2 + q[0] * height / z;
        p[1] = height / 2 - q[1] * height / z;
        p[2] = z;
    }
    return quads;
}

F(jlong, nCreate)(STATIC) {
    R *r = calloc(1, sizeof(R));
    r->light = 15;
    return HANDLE(r);
}

F(void, nFree)(HANDLED) {
    Mesh *m[3] = {&RH->view, &RH->mesh, &RH->skin};
    for (int i = 0; i < 3; i++) {
        free(m[i]->pos), free(m[i]->nrm), free(m[i]->uv), free(m[i]->col);
        free(m[i]->idx), free(m[i]->bone), free(m[i]->run), free(m[i]->glow);
    }
    for (int s = 0; s < SLOTS; s++) asset_release(RH->slot[s].asset);
    free_nodes(&RH->x.wearers);
    free(RH);
}

F(void, nLoadPlayer)(HANDLED, jint slot, jboolean slim) {
    Slot *s = fresh(RH, slot, PLAYER);
    for (int i = 0; i < 6; i++) {
        const float *b = PLAYER_BOXES[i];
        int arm = slim && (i == 2 || i == 3);
        box(s, PLAYER_PARTS[i], b[0] + (i == 2 && slim), b[1], b[2], b[3] - arm, b[4], b[5]);
    }
}

F(jint, nLoadCosmetic)(HANDLED, jint slot, jstring json, jstring bodySlot, jstring anchorName, jint w, jint hh) {
    char *j = cstr(e, json), *name = cstr(e, bodySlot), *at = cstr(e, anchorName);
    int a = anchor(at), code = 0;
    if (!isobj(j)) code = fail(RH->x.err, -1, "cosmetic json is not an object");
    else if (a < 0) code = fail(RH->x.err, -1, "no player part %s", at ? at : "null");
    else if (w <= 0 || hh <= 0) code = fail(RH->x.err, -1, "image size %dx%d is not positive", w, hh);
    else {
        Slot *s = fresh(RH, slot, COSMETIC);
        const char *glow = field(j, "glow");
        s->glow = glow && !strncmp(glow, "true", 4);
        anchored(s, name ? name : at, a, w / 4.0f, hh / 4.0f);
    }
    free(j), free(name), free(at);
    return code;
}

static int sheet(R *r, int slot, int kind, int sw, int sh, int shw, int shh, jstring name) {
    if (sw <= 0 || sh <= 0 || (name && (shw <= 0 || shh < sh))) {
        return fail(r->x.err, -1, "still %dx%d, sheet %dx%d", sw, sh, shw, shh);
    }
    Slot *s = fresh(r, slot, kind);
    s->frames = name ? shh / sh : 1;
    if (kind == CAPE) box(s, "cape", -5, 8, 2, 10, 16, 1);
    else box(s, "elytra", -6, 4, 2, 12, 20, 2);
    return s->frames;
}

F(jint, nLoadCape)(HANDLED, jint slot, jint sw, jint sh, jint shw, jint shh, jstring name) {
    return sheet(RH, slot, CAPE, sw, sh, shw, shh, name);
}

F(jint, nLoadElytra)(HANDLED, jint slot, jint sw, jint sh, jint shw, jint shh, jstring name) {
    return sheet(RH, slot, ELYTRA, sw, sh, shw, shh, name);
}

F(void, nSetElytraPose)(HANDLED, jint slot, jint pose, jfloat fall) {
    RH->slot[slot].pose = pose, RH->slot[slot].fall = fall;
}

F(void, nSetVisible)(HANDLED, jint slot, jboolean visible) {
    RH->slot[slot].visible = visible;
}

F(void, nSetScale)(HANDLED, jint slot, jfloat scale) {
    RH->slot[slot].scale = scale;
}

F(void, nClear)(HANDLED, jint slot) {
    fresh(RH, slot, EMPTY);
}

F(void, nSetLightLevel)(HANDLED, jfloat level) {
    RH->light = level;
}

F(jint, nBuild)(HANDLED, jfloat yaw, jfloat pitch, jfloat d, jfloat ty, jfloat w, jfloat hh, jfloat t) {
    return build(RH, yaw, pitch, d, ty, w, hh, t);
}

F(jint, nBuildF64)(HANDLED, jfloat yaw, jfloat pitch, jfloat d, jfloat ty, jfloat w, jfloat hh, jdouble t) {
    return build(RH, yaw, pitch, d, ty, w, hh, t);
}

GET(jfloatArray, nPositions, floats, view.pos, view.nv * 3)
GET(jfloatArray, nUvs, floats, view.uv, view.nv * 2)
GET(jintArray, nColors, ints, view.col, view.nv)
GET(jintArray, nIndices, ints, view.idx, view.nv / 4 * 6)
GET(jintArray, nRuns, ints, view.run, view.nr * 3)
F(jint, nLoadAnimation)(HANDLED, jint slot, jstring json) {
    char *j = cstr(e, json);
    const char *len = isobj(j) ? field(j, "animation_length") : NULL;
    double seconds = len ? strtod_c(len, NULL) : 0;
    int code = 0;
    if (RH->slot[slot].kind == EMPTY) code = fail(RH->x.err, -1, "slot %d holds nothing to animate", slot);
    else if (!isobj(j)) code = fail(RH->x.err, -1, "animation json is not an object");
    else if (!(seconds > 0)) code = fail(RH->x.err, -1, "animation_length must be a positive number");
    else RH->slot[slot].len = seconds;
    free(j);
    return code;
}

F(void, nPlay)(HANDLED, jint slot, jdouble at) {
    RH->slot[slot].playing = 1, RH->slot[slot].at = at, RH->slot[slot].age = 0;
}

F(void, nStop)(HANDLED, jint slot) {
    RH->slot[slot].playing = 0, RH->slot[slot].age = 0;
}

static int pose(R *r, double t) {
    if (!bones(r)) return fail(r->x.err, -2, "nothing is loaded");
    ages(r, t);
    effects(r);
    return r->nevents;
}

F(jint, nPose)(HANDLED, jfloat t) {
    return pose(RH, t);
}

F(jint, nPoseF64)(HANDLED, jdouble t) {
    return pose(RH, t);
}

F(void, nSetGamePart)(HANDLED, jstring name, jfloat rx, jfloat ry, jfloat rz, jfloat x, jfloat y,
        jfloat z, jfloat xr, jfloat yr, jfloat zr, jfloat xs, jfloat ys, jfloat zs) {
    char *n = cstr(e, name);
    int p = n ? name_id(RH->part, &RH->nparts, MAXNAMES, n, 1) : -1;
    float v[PART] = {rx, ry, rz, x, y, z, xr, yr, zr, xs, ys, zs};
    if (p >= 0) memcpy(RH->game[p], v, sizeof v);
    free(n);
}

F(void, nSetQuery)(HANDLED, jstring name, jfloat value) {
    char *n = cstr(e, name);
    int q = n ? name_id(RH->query, &RH->nq, MAXNAMES, n, 1) : -1;
    if (q >= 0) RH->value[q] = value;
    free(n);
}

F(void, nClearGameParts)(HANDLED) {
    RH->nparts = 0;
}

F(jfloatArray, nPartDelta)(HANDLED, jint slot, jstring name) {
    char *n = cstr(e, name);
    float d[9];
    jfloatArray a = delta(RH, slot, n, d) ? floats(e, d, 9) : NULL;
    free(n);
    return a;
}

F(jboolean, nPartDeltaInto)(HANDLED, jint slot, jstring name, jfloatArray out) {
    char *n = cstr(e, name);
    float d[9];
    int found = delta(RH, slot, n, d);
    if (found) JNI(SetFloatArrayRegion, out, 0, 9, d);
    free(n);
    return found;
}

static int meshes(R *r, Mesh *m, int space) {
    if (space != CORE_SPACE && space != JAVA_MODEL_SPACE) return fail(r->x.err, -1, "no space %d", space);
    return bones(r) ? geom(r, m, space) : fail(r->x.err, -2, "nothing is loaded");
}

F(jint, nBuildMesh)(HANDLED, jint space) {
    return meshes(RH, &RH->mesh, space);
}

GET(jfloatArray, nMeshPositions, floats, mesh.pos, mesh.nv * 3)
GET(jfloatArray, nMeshNormals, floats, mesh.nrm, mesh.nv * 3)
GET(jfloatArray, nMeshUvs, floats, mesh.uv, mesh.nv * 2)
GET(jbyteArray, nMeshGlow, bytes, mesh.glow, mesh.nv)
GET(jintArray, nMeshRuns, ints, mesh.run, mesh.nr * 3)
F(jint, nPartId)(HANDLED, jstring name) {
    char *n = cstr(e, name);
    int id = -1;
    for (int s = 0, b = 0; n && id < 0 && s < SLOTS; s++) {
        for (int k = 0; k < RH->slot[s].nbox; k++, b++) if (id < 0 && !strcmp(RH->slot[s].box[k].name, n)) id = b;
    }
    free(n);
    return id;
}

F(jint, nQueryId)(HANDLED, jstring name) {
    char *n = cstr(e, name);
    int id = n ? name_id(RH->query, &RH->nq, MAXNAMES, n, 0) : -1;
    free(n);
    return id;
}

F(jint, nBuildSkin)(HANDLED) {
    return meshes(RH, &RH->skin, CORE_SPACE);
}

F(jint, nLayout)(HANDLED) {
    return RH->layout;
}

F(jint, nSkinBoneCount)(HANDLED) {
    return RH->skin.bones;
}

GET(jfloatArray, nSkinPositions, floats, skin.pos, skin.nv * 3)
GET(jfloatArray, nSkinNormals, floats, skin.nrm, skin.nv * 3)
GET(jfloatArray, nSkinUvs, floats, skin.uv, skin.nv * 2)
GET(jbyteArray, nSkinGlow, bytes, skin.glow, skin.nv)
GET(jintArray, nSkinBones, ints, skin.bone, skin.nv)
GET(jintArray, nSkinRuns, ints, skin.run, skin.nr * 3)
F(jint, nFrame)(HANDLED, jfloat t, jfloatArray in, jint pc, jint qc, jint space, jfloatArray out) {
    return frames(e, RH, t, NULL, 1, NULL, in, pc, qc, space, out);
}

F(jint, nFrameF64)(HANDLED, jdouble t, jfloatArray in, jint pc, jint qc, jint space, jfloatArray out) {
    return frames(e, RH, t, NULL, 1, NULL, in, pc, qc, space, out);
}

F(jlong, nPairSeed)(STATIC, jlong first, jlong second, jlong minute) {
    uint64_t lo = first < second ? first : second, hi = first < second ? second : first;
    return mix(mix(mix(lo) ^ hi) ^ minute);
}

F(jlong, nActorWearer)(STATIC, jlong owner, jint slot) {
    return mix(mix(owner) ^ (0x100000000ULL | (uint32_t) slot));
}

F(jlong, nEventWearer)(STATIC, jlong owner, jint event, jint seq) {
    return mix(mix(owner) ^ ((uint64_t) (event + 0x200) << 32 | (uint32_t) seq));
}

F(jlong, nEventKey)(STATIC, jlong owner, jint event, jint seq, jint nonce) {
    return mix(Java_org_melmevik_plusrenderer_Renderer_nEventWearer(e, c, owner, event, seq) ^ (uint32_t) nonce);
}

F(jint, nWearerOutputStride)(HANDLED) {
    return bones(RH) ? bones(RH) * 12 : fail(RH->x.err, -2, "nothing is loaded");
}

F(jint, nFrameWearers)(HANDLED, jdouble t, jlongArray ids, jint count, jfloatArray in, jint pc, jint qc, jint space, jfloatArray out) {
    return frames(e, RH, t, ids ? ids : JNI(NewLongArray, 0), count, NULL, in, pc, qc, space, out);
}

F(jint, nFrameWearersShaped)(HANDLED, jdouble t, jlongArray ids, jint count, jintArray sections, jfloatArray in, jint space, jfloatArray out) {
    return frames(e, RH, t, ids ? ids : JNI(NewLongArray, 0), count, sections ? sections : JNI(NewIntArray, 0), in, 0, 0, space, out);
}

F(jint, nSetMotion)(HANDLED, jint motion) {
    return motion < MOTION_FULL || motion > MOTION_OFF ? fail(RH->x.err, -1, "no motion level %d", motion) : (RH->motion = motion, 0);
}

F(jint, nSetPhysics)(HANDLED, jint mode, jlong own) {
    if (mode < PHYSICS_ON || mode > PHYSICS_OFF) return fail(RH->x.err, -1, "no physics mode %d", mode);
    RH->physics = mode, RH->own = own;
    return 0;
}

F(jboolean, nBreakRings)(HANDLED, jlong id) {
    W *w = node(&RH->x.wearers, id, 0);
    int had = w && w->rings;
    if (w) w->rings = 0, memset(w->ring, 0, sizeof w->ring);
    return had;
}

F(void, nSetSeedWearer)(HANDLED, jlong w, jlong seedWearer) {
    wearer(RH, w)->seed = seedWearer;
}

static int bind(R *r, int slot, int kind, Asset *a) {
    static const char *STATUS[] = {"an asset", "a draft", "skipped", "invalid", "legacy"};
    if (!asset_loaded(a)) return fail(r->x.err, -1, "the asset is %s, not loaded", STATUS[a->status]);
    if (kind == EMOTE && !a->nclip) return fail(r->x.err, -1, "the asset has no clip to play");
    Slot *s = fresh(r, slot, kind);
    s->asset = a;
    a->refs++;
    if (kind == EMOTE) s->playing = 1, s->at = r->now, s->len = a->clip[0].seconds;
    else if (a->ntex) anchored(s, a->name[0] ? a->name : "asset", 1, a->tex[0].w / 4.0f, a->tex[0].h / 4.0f);
    return 0;
}

F(jint, nLoadAsset)(HANDLED, jint slot, jlong asset) {
    return bind(RH, slot, ASSET, PTR(Asset, asset));
}

F(jint, nLoadEmote)(HANDLED, jint slot, jint props, jlong asset) {
    int code = bind(RH, slot, EMOTE, PTR(Asset, asset));
    if (!code && props >= 0) {
        bind(RH, props, ASSET, PTR(Asset, asset));
        RH->slot[props].kind = PROPS;
    }
    return code;
}

F(jint, nOutputLayout)(HANDLED, jintArray sections, jintArray out) {
    int sec[SECTION_INTS], in[INPUT_INTS], lay[LAYOUT_INTS];
    if (LEN(e, out) < LAYOUT_INTS || readlayout(e, sections, sec, in) < 0) {
        return fail(RH->x.err, -1, "sections must hold %d counts, none negative, and out %d ints", SECTION_INTS, LAYOUT_INTS);
    }
    if (!bones(RH)) return fail(RH->x.err, -2, "nothing is loaded");
    int stride = outlay(RH, sec, lay);
    JNI(SetIntArrayRegion, out, 0, LAYOUT_INTS, lay);
    return stride;
}

F(jint, nInputLayout)(STATIC, jintArray sections, jintArray out) {
    int sec[SECTION_INTS], in[INPUT_INTS], stride = LEN(e, out) < INPUT_INTS ? -1 : readlayout(e, sections, sec, in);
    if (stride >= 0) JNI(SetIntArrayRegion, out, 0, INPUT_INTS, in);
    return stride;
}

F(jint, nHostVariableId)(HANDLED, jstring name) {
    char *n = cstr(e, name);
    int id = name_id(RH->var, &RH->nvar, MAXNAMES, n, 1);
    free(n);
    return id < 0 ? fail(RH->x.err, -1, "%d host variables are the most", MAXNAMES) : id;
}

F(jint, nLocatorId)(HANDLED, jstring name) {
    if (!bones(RH)) return fail(RH->x.err, -2, "nothing is loaded");
    return Java_org_melmevik_plusrenderer_Renderer_nPartId(e, c, h, name);
}

F(jint, nSetRig)(HANDLED, jint rig) {
    return rig < 0 || rig > 5 || rig == 1 ? fail(RH->x.err, -1, "no rig %d", rig) : (RH->rig = rig, 0);
}

static char *readfile(const char *path) {
    FILE *f = fopen(path, "rb");
    long n = f && !fseek(f, 0, SEEK_END) ? ftell(f) : -1;
    char *text = n >= 0 ? calloc(n + 1, 1) : NULL;
    if (text && (fseek(f, 0, SEEK_SET) || (long) fread(text, 1, n, f) != n)) free(text), text = NULL;
    if (f) fclose(f);
    return text;
}

/* The number of states in a controller file; its initial state (else the first) into initial. */
static int states(const char *json, char *initial) {
    const char *p = isobj(json) ? field(json, "states") : NULL, *init = p ? field(json, "initial_state") : NULL;
    int depth = 0, n = 0;
    for (; p && *p; p++) {
        if (*p == '"' && strchr(p + 1, '"')) {
            const char *q = strchr(p + 1, '"');
            if (depth == 1 && q[1 + strspn(q + 1, " \t\r\n")] == ':' && n++ == 0) snprintf(initial, 32, "%.*s", (int) (q - p - 1), p + 1);
            p = q;
        } else if (*p == '{' || *p == '[') depth++;
        else if ((*p == '}' || *p == ']') && --depth <= 0) break;
    }
    if (n && init && *init == '"') snprintf(initial, 32, "%.*s", (int) strcspn(init + 1, "\""), init + 1);
    return n;
}

F(jint, nLoadControllers)(HANDLED, jint slot, jstring anim, jstring names, jbyteArray data, jintArray sizes, jstring declared) {
    int code = Java_org_melmevik_plusrenderer_Renderer_nLoadAnimation(e, c, h, slot, anim);
    char *nm = cstr(e, names), *dc = cstr(e, declared), *name[9], *decl[64], state[8][32];
    int n = split(nm, name, 9), nd = split(dc, decl, 64), ns = LEN(e, sizes), size[ns + 1];
    if (ns) JNI(GetIntArrayRegion, sizes, 0, ns, size);
    if (!code && (n != ns || n > 8)) code = fail(RH->x.err, -1, "%d names for %d files, 8 at most", n, ns);
    for (int i = 0, k; !code && i < nd; i++) {
        for (k = 0; k < n && strcmp(name[k], decl[i]); k++) {}
        if (k == n) code = fail(RH->x.err, -1, "no controller file for %s", decl[i]);
    }
    for (int i = 0, from = 0; !code && i < n; from += size[i++]) {
        char *json = calloc(size[i] + 1, 1);
        JNI(GetByteArrayRegion, data, from, size[i], (jbyte *) json);
        if (!states(json, state[i])) code = fail(RH->x.err, -1, "controller %s has no states", name[i]);
        free(json);
    }
    if (!code) RH->slot[slot].ncon = n, memcpy(RH->slot[slot].state, state, sizeof state);
    free(nm), free(dc);
    return code;
}

F(jintArray, nBundleControllers)(STATIC, jstring paths) {
    char *p = cstr(e, paths), *path[256], state[32];
    int n = split(p, path, 256), count[256];
    for (int i = 0; i < n; i++) {
        char *json = readfile(path[i]);
        count[i] = json ? states(json, state) : 0;
        if (!count[i]) count[i] = -1;
        free(json);
    }
    free(p);
    return ints(e, count, n);
}

F(jint, nBundlePart)(STATIC, jstring paths, jint kind) {
    char *p = cstr(e, paths), *path[256];
    int n = split(p, path, 256);
    for (int i = 0; i < n && kind >= 0 && kind <= 3; i++) {
        char *text = readfile(path[i]);
        if (!text) n = -1;
        free(text);
    }
    free(p);
    return kind >= 0 && kind <= 3 ? n : -1;
}

F(jstring, nControllerState)(HANDLED, jint slot, jlong id, jint con, jfloatArray seconds) {
    Slot *s = slot >= 0 && slot < SLOTS ? &RH->slot[slot] : NULL;
    W *w = node(&RH->x.wearers, id, 0);
    if (!s || con < 0 || con >= s->ncon || (id != -1 && !w)) return NULL;
    float t = s->playing ? (id == -1 ? RH->now : w->last) - s->at : 0;
    if (LEN(e, seconds)) JNI(SetFloatArrayRegion, seconds, 0, 1, &t);
    return JNI(NewStringUTF, s->state[con]);
}

F(jint, nEffectEvents)(HANDLED, jintArray out) {
    if (room(e, RH->x.err, out, RH->nevents * 6L, "out", "ints")) return -1;
    for (int i = 0; i < RH->nevents; i++) {
        Effect *f = &RH->fx[RH->first + i];
        int v[6] = {0, f->source, f->slot, -1, f->texture, (int) f->wearer};
        JNI(SetIntArrayRegion, out, i * 6, 6, v);
    }
    return RH->nevents;
}

F(jint, nEffectEventFloats)(HANDLED, jfloatArray out) {
    if (room(e, RH->x.err, out, RH->nevents * 5L, "out", "floats")) return -1;
    for (int i = 0; i < RH->nevents; i++) {
        Effect *f = &RH->fx[RH->first + i];
        float v[5] = {f->where[0], f->where[1], f->where[2], f->at, f->life};
        JNI(SetFloatArrayRegion, out, i * 5, 5, v);
    }
    return RH->nevents;
}

F(jint, nSetEffectColors)(HANDLED, jlong id, jint colorway, jintArray slots, jintArray rgb) {
    int n = LEN(e, slots);
    if (n > 8) return fail(RH->x.err, -1, "%d custom colors, 8 at most", n);
    W *w = wearer(RH, id);
    w->colorway = colorway, w->ncustom = n;
    if (n) JNI(GetIntArrayRegion, slots, 0, n, w->slots), JNI(GetIntArrayRegion, rgb, 0, n, w->rgb);
    return 0;
}

F(jint, nFireEffect)(HANDLED, jlong id, jstring name) {
    char *n = cstr(e, name);
    int fired = fire(RH, id, n, 1) > 0;
    free(n);
    return fired;
}

F(jboolean, nHasEffects)(HANDLED) {
    for (int i = 0; i < RH->nfx; i++) if (alive(RH, &RH->fx[i])) return 1;
    return 0;
}

F(jint, nEffectGeometry)(HANDLED, jfloatArray view, jfloatArray out) {
    R *r = RH;
    int n = 0;
    float v[12], q[27 * 64];
    if (room(e, r->x.err, view, 12, "view", "floats")) return -1;
    JNI(GetFloatArrayRegion, view, 0, 12, v);
    for (int i = 0; i < r->nfx; i++) {
        Effect *f = &r->fx[i];
        float age = (r->now - f->at) / f->life, *o = q + 27 * n;
        if (!alive(r, f)) continue;
        W *w = node(&r->x.wearers, f->wearer, 0);
        Asset *a = r->slot[f->slot].asset;
        int rgb = a ? asset_color(a, 0, w ? w->colorway : -1, w ? w->ncustom : 0, w ? w->slots : NULL, w ? w->rgb : NULL) : -1;
        if (rgb < 0) rgb = 0xffffff;
        float head[6] = {f->texture, 0, (rgb >> 16 & 255) / 255.0f, (rgb >> 8 & 255) / 255.0f, (rgb & 255) / 255.0f, 1 - age};
        memcpy(o, head, sizeof head);
        for (int k = 0; k < 4; k++) {
            float x = k == 1 || k == 2 ? 0.25f : -0.25f, y = k >= 2 ? 0.25f : -0.25f;
            for (int j = 0; j < 3; j++) o[6 + k * 5 + j] = f->where[j] / 16 - v[9 + j] + v[3 + j] * x + v[6 + j] * y;
            o[6 + k * 5 + 3] = x > 0, o[6 + k * 5 + 4] = y > 0;
        }
        o[26] = 0;
        n++;
    }
    if (room(e, r->x.err, out, n * 27L, "out", "floats")) return -1;
    if (n) JNI(SetFloatArrayRegion, out, 0, n * 27, q);
    return n;
}

F(jint, nEffectTextureCount)(HANDLED) {
    int n = 0;
    for (int s = 0; s < SLOTS; s++) n += RH->slot[s].kind != PROPS && RH->slot[s].asset ? RH->slot[s].asset->neff : 0;
    return n;
}

F(jstring, nEffectTexture)(HANDLED, jint id, jintArray slot) {
    for (int s = 0; id >= 0 && s < SLOTS; s++) {
        Asset *a = RH->slot[s].kind == PROPS ? NULL : RH->slot[s].asset;
        if (a && id < a->neff) {
            if (LEN(e, slot)) JNI(SetIntArrayRegion, slot, 0, 1, &s);
            return JNI(NewStringUTF, a->eff[id].name);
        }
        id -= a ? a->neff : 0;
    }
    return NULL;
}

ENGINE_NATIVES(Renderer, W)
