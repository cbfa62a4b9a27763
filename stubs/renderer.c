/*
 * Stand-in for the plusrenderer core's Renderer, not the real core: it keeps what it is given and
 * answers from that by plain geometry, one box per part.
 * Units are pixels, y up, feet at 0 (build divides by 16 for blocks); angles are degrees.
 * A playing slot's age loops at its animation length and turns its boxes about their centres'
 * y axis by 360 * age / length. Light levels run 0 to 15 (the default) and set the vertex grey.
 * Cape and elytra sheets show frame floor(seconds) mod frames; an elytra pose tilts it 30 degrees
 * a step, and fall 45 degrees more. layout() counts loads and clears. Runs are slot, first index
 * and index count. Identities are splitmix64 mixes; pairSeed orders its two wearers first.
 */
#include "core.h"

#define F(T, m) FN(T, Renderer, m)
#define SLOTS 256
#define SIG 23
#define PART 12
#define MAXNAMES 32
#define RAD(d) ((d) * M_PI / 180)

enum { EMPTY, PLAYER, COSMETIC, CAPE, ELYTRA };
enum { CORE_SPACE, JAVA_MODEL_SPACE };

typedef struct { char name[32]; float o[3], s[3]; } Box;

typedef struct {
    int kind, visible, nbox, frames, pose, glow, playing;
    float scale, fall, len;
    double at, age;
    Box box[6];
} Slot;

typedef struct { char name[32]; float v[PART]; } Part;

typedef struct { int nv, nr, bones; float *pos, *nrm, *uv; int *col, *idx, *bone, *run; jbyte *glow; } Mesh;

typedef struct {
    char err[ERRLEN];
    int fault, layout, nparts, nq;
    float light;
    double now;
    Slot slot[SLOTS];
    Part part[MAXNAMES];
    char qname[MAXNAMES][32];
    float qval[MAXNAMES];
    Mesh view, mesh, skin;
} R;

#define RH PTR(R, h)

static const char *PLAYER_PARTS[6] = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
static const float PLAYER_BOXES[6][6] = {{-4, 24, -4, 8, 8, 8}, {-4, 12, -2, 8, 12, 4}, {-8, 12, -2, 4, 12, 4},
        {4, 12, -2, 4, 12, 4}, {-4, 0, -2, 4, 12, 4}, {0, 0, -2, 4, 12, 4}};

/* Whether a JSON text is an object: '{' first and '}' last. */
static int isobj(const char *s) {
    if (!s) return 0;
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
    const char *t = s + strlen(s);
    while (t > s && (t[-1] == ' ' || t[-1] == '\t' || t[-1] == '\r' || t[-1] == '\n')) t--;
    return t - s >= 2 && *s == '{' && t[-1] == '}';
}

/* The value after "key": in a JSON text, or NULL. */
static const char *field(const char *s, const char *key) {
    char k[64];
    snprintf(k, sizeof k, "\"%s\"", key);
    for (const char *p = s; (p = strstr(p, k)); p++) {
        const char *v = p + strlen(k);
        while (*v == ' ' || *v == '\t' || *v == '\r' || *v == '\n') v++;
        if (*v++ != ':') continue;
        while (*v == ' ' || *v == '\t' || *v == '\r' || *v == '\n') v++;
        return v;
    }
    return NULL;
}

static Slot *fresh(R *r, int slot, int kind) {
    Slot *s = &r->slot[slot];
    memset(s, 0, sizeof *s);
    s->kind = kind;
    s->visible = 1;
    s->scale = 1;
    s->frames = 1;
    r->layout++;
    return s;
}

static void box(Slot *s, const char *name, float x, float y, float z, float w, float h, float d) {
    Box *b = &s->box[s->nbox++];
    snprintf(b->name, sizeof b->name, "%s", name);
    float v[6] = {x, y, z, w, h, d};
    memcpy(b->o, v, sizeof b->o);
    memcpy(b->s, v + 3, sizeof b->s);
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

static int loaded(R *r) {
    for (int s = 0; s < SLOTS; s++) if (r->slot[s].kind != EMPTY) return 1;
    return 0;
}

static int bones(R *r) {
    int n = 0;
    for (int s = 0; s < SLOTS; s++) n += r->slot[s].nbox;
    return n;
}

static void ages(R *r, double t) {
    r->now = t;
    for (int i = 0; i < SLOTS; i++) {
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

/* A 3x4 matrix from 12 game-part floats (or none) turned by yaw degrees more. */
static void bonem(float *m, const float *g, double yaw, int space) {
    double a[3] = {0, yaw, 0}, sc[3] = {1, 1, 1}, t[3] = {0, 0, 0}, f[3] = {1, space == JAVA_MODEL_SPACE ? -1 : 1, 1};
    for (int i = 0; g && i < 3; i++) a[i] += g[6 + i], sc[i] = g[9 + i], t[i] = g[3 + i] - g[i];
    double cx = cos(RAD(a[0])), sx = sin(RAD(a[0])), cy = cos(RAD(a[1])), sy = sin(RAD(a[1]));
    double cz = cos(RAD(a[2])), sz = sin(RAD(a[2]));
    double rot[3][3] = {{cy * cz, sx * sy * cz - cx * sz, cx * sy * cz + sx * sz},
            {cy * sz, sx * sy * sz + cx * cz, cx * sy * sz - sx * cz}, {-sy, sx * cy, cx * cy}};
    for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) m[i * 4 + j] = rot[i][j] * sc[j] * f[i] * f[j];
        m[i * 4 + 3] = t[i] * f[i];
    }
}

static Part *gamepart(R *r, const char *name, int add) {
    for (int i = 0; i < r->nparts; i++) if (!strcmp(r->part[i].name, name)) return &r->part[i];
    if (!add || r->nparts == MAXNAMES) return NULL;
    Part *p = &r->part[r->nparts++];
    snprintf(p->name, sizeof p->name, "%s", name);
    return p;
}

/* The game part's position less its rest, rotation and scale, turned by the slot's age. */
static int delta(R *r, int slot, const char *name, float *out) {
    Part *p = slot >= 0 && slot < SLOTS && name ? gamepart(r, name, 0) : NULL;
    if (!p) return 0;
    double yaw = turn(&r->slot[slot], 0), d[3];
    for (int i = 0; i < 3; i++) d[i] = p->v[3 + i] - p->v[i];
    turnv(d, 0, RAD(yaw));
    for (int i = 0; i < 3; i++) out[i] = d[i], out[3 + i] = p->v[6 + i] + (i == 1) * yaw, out[6 + i] = p->v[9 + i];
    return 1;
}

static int build(R *r, float yaw, float pitch, float distance, float targetY, float width, float height, double t) {
    if (!bones(r)) return fail(r->err, -2, "nothing is loaded");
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

static int frame(JNIEnv *e, R *r, double t, jfloatArray input, int pc, int qc, int space, jfloatArray out) {
    int n = bones(r), stride = pc * PART + qc + SIG + 2;
    if (r->fault) return r->fault = 0, fail(r->err, -2, "injected fault");
    if (space != CORE_SPACE && space != JAVA_MODEL_SPACE) return fail(r->err, -1, "no space %d", space);
    if (pc < 0 || qc < 0) return fail(r->err, -1, "%d parts and %d queries", pc, qc);
    if (!n) return fail(r->err, -2, "nothing is loaded");
    if (room(e, r->err, input, stride, "input", "floats") || room(e, r->err, out, n * 12L, "out", "floats")) return -1;
    ages(r, t);
    float *in = (*e)->GetFloatArrayElements(e, input, NULL), *o = (*e)->GetFloatArrayElements(e, out, NULL);
    for (int s = 0, b = 0; s < SLOTS; s++) {
        for (int k = 0; k < r->slot[s].nbox; k++, b++) bonem(o + b * 12, b < pc ? in + b * PART : NULL, turn(&r->slot[s], 0), space);
    }
    (*e)->ReleaseFloatArrayElements(e, input, in, JNI_ABORT);
    (*e)->ReleaseFloatArrayElements(e, out, o, 0);
    return n;
}

F(jlong, nCreate)(JNIEnv *e, jclass c) {
    R *r = calloc(1, sizeof(R));
    r->light = 15;
    return HANDLE(r);
}

F(void, nFree)(JNIEnv *e, jclass c, jlong h) {
    Mesh *m[3] = {&RH->view, &RH->mesh, &RH->skin};
    for (int i = 0; i < 3; i++) {
        free(m[i]->pos), free(m[i]->nrm), free(m[i]->uv), free(m[i]->col);
        free(m[i]->idx), free(m[i]->bone), free(m[i]->run), free(m[i]->glow);
    }
    free(RH);
}

F(jstring, nError)(JNIEnv *e, jclass c, jlong h) {
    return (*e)->NewStringUTF(e, RH->err);
}

F(void, nFault)(JNIEnv *e, jclass c, jlong h) {
    RH->fault = 1;
}

F(void, nLoadPlayer)(JNIEnv *e, jclass c, jlong h, jint slot, jboolean slim) {
    Slot *s = fresh(RH, slot, PLAYER);
    for (int i = 0; i < 6; i++) {
        const float *b = PLAYER_BOXES[i];
        int arm = slim && (i == 2 || i == 3);
        box(s, PLAYER_PARTS[i], b[0] + (i == 2 && slim), b[1], b[2], b[3] - arm, b[4], b[5]);
    }
}

F(jint, nLoadCosmetic)(JNIEnv *e, jclass c, jlong h, jint slot, jstring json, jstring bodySlot, jstring anchorName, jint w, jint hh) {
    char *j = cstr(e, json), *name = cstr(e, bodySlot), *at = cstr(e, anchorName);
    int a = anchor(at), code = 0;
    if (!isobj(j)) code = fail(RH->err, -1, "cosmetic json is not an object");
    else if (a < 0) code = fail(RH->err, -1, "no player part %s", at ? at : "null");
    else if (w <= 0 || hh <= 0) code = fail(RH->err, -1, "image size %dx%d is not positive", w, hh);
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
        return fail(r->err, -1, "still %dx%d, sheet %dx%d", sw, sh, shw, shh);
    }
    Slot *s = fresh(r, slot, kind);
    s->frames = name ? shh / sh : 1;
    if (kind == CAPE) box(s, "cape", -5, 8, 2, 10, 16, 1);
    else box(s, "elytra", -6, 4, 2, 12, 20, 2);
    return s->frames;
}

F(jint, nLoadCape)(JNIEnv *e, jclass c, jlong h, jint slot, jint sw, jint sh, jint shw, jint shh, jstring name) {
    return sheet(RH, slot, CAPE, sw, sh, shw, shh, name);
}

F(jint, nLoadElytra)(JNIEnv *e, jclass c, jlong h, jint slot, jint sw, jint sh, jint shw, jint shh, jstring name) {
    return sheet(RH, slot, ELYTRA, sw, sh, shw, shh, name);
}

F(void, nSetElytraPose)(JNIEnv *e, jclass c, jlong h, jint slot, jint pose, jfloat fall) {
    RH->slot[slot].pose = pose;
    RH->slot[slot].fall = fall;
}

F(void, nSetVisible)(JNIEnv *e, jclass c, jlong h, jint slot, jboolean visible) {
    RH->slot[slot].visible = visible;
}

F(void, nSetScale)(JNIEnv *e, jclass c, jlong h, jint slot, jfloat scale) {
    RH->slot[slot].scale = scale;
}

F(void, nClear)(JNIEnv *e, jclass c, jlong h, jint slot) {
    fresh(RH, slot, EMPTY);
}

F(void, nSetLightLevel)(JNIEnv *e, jclass c, jlong h, jfloat level) {
    RH->light = level;
}

F(jint, nBuild)(JNIEnv *e, jclass c, jlong h, jfloat yaw, jfloat pitch, jfloat d, jfloat ty, jfloat w, jfloat hh, jfloat t) {
    return build(RH, yaw, pitch, d, ty, w, hh, t);
}

F(jint, nBuildF64)(JNIEnv *e, jclass c, jlong h, jfloat yaw, jfloat pitch, jfloat d, jfloat ty, jfloat w, jfloat hh, jdouble t) {
    return build(RH, yaw, pitch, d, ty, w, hh, t);
}

F(jfloatArray, nPositions)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->view.pos, RH->view.nv * 3);
}

F(jfloatArray, nUvs)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->view.uv, RH->view.nv * 2);
}

F(jintArray, nColors)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->view.col, RH->view.nv);
}

F(jintArray, nIndices)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->view.idx, RH->view.nv / 4 * 6);
}

F(jintArray, nRuns)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->view.run, RH->view.nr * 3);
}

F(jint, nLoadAnimation)(JNIEnv *e, jclass c, jlong h, jint slot, jstring json) {
    char *j = cstr(e, json);
    const char *len = isobj(j) ? field(j, "animation_length") : NULL;
    double seconds = len ? strtod(len, NULL) : 0;
    int code = 0;
    if (RH->slot[slot].kind == EMPTY) code = fail(RH->err, -1, "slot %d holds nothing to animate", slot);
    else if (!isobj(j)) code = fail(RH->err, -1, "animation json is not an object");
    else if (!(seconds > 0)) code = fail(RH->err, -1, "animation_length must be a positive number");
    else RH->slot[slot].len = seconds;
    free(j);
    return code;
}

F(void, nPlay)(JNIEnv *e, jclass c, jlong h, jint slot, jdouble at) {
    RH->slot[slot].playing = 1;
    RH->slot[slot].at = at;
    RH->slot[slot].age = 0;
}

F(void, nStop)(JNIEnv *e, jclass c, jlong h, jint slot) {
    RH->slot[slot].playing = 0;
    RH->slot[slot].age = 0;
}

static int pose(R *r, double t) {
    if (!loaded(r)) return fail(r->err, -2, "nothing is loaded");
    ages(r, t);
    int n = 0;
    for (int s = 0; s < SLOTS; s++) n += r->slot[s].playing;
    return n;
}

F(jint, nPose)(JNIEnv *e, jclass c, jlong h, jfloat t) {
    return pose(RH, t);
}

F(jint, nPoseF64)(JNIEnv *e, jclass c, jlong h, jdouble t) {
    return pose(RH, t);
}

F(void, nSetGamePart)(JNIEnv *e, jclass c, jlong h, jstring name, jfloat rx, jfloat ry, jfloat rz, jfloat x, jfloat y,
        jfloat z, jfloat xr, jfloat yr, jfloat zr, jfloat xs, jfloat ys, jfloat zs) {
    char *n = cstr(e, name);
    Part *p = n ? gamepart(RH, n, 1) : NULL;
    float v[PART] = {rx, ry, rz, x, y, z, xr, yr, zr, xs, ys, zs};
    if (p) memcpy(p->v, v, sizeof v);
    free(n);
}

F(void, nSetQuery)(JNIEnv *e, jclass c, jlong h, jstring name, jfloat value) {
    char *n = cstr(e, name);
    int i = 0;
    while (n && i < RH->nq && strcmp(RH->qname[i], n)) i++;
    if (n && i < MAXNAMES) {
        snprintf(RH->qname[i], 32, "%s", n);
        RH->qval[i] = value;
        if (i == RH->nq) RH->nq++;
    }
    free(n);
}

F(void, nClearGameParts)(JNIEnv *e, jclass c, jlong h) {
    RH->nparts = 0;
}

F(jfloatArray, nPartDelta)(JNIEnv *e, jclass c, jlong h, jint slot, jstring name) {
    char *n = cstr(e, name);
    float d[9];
    jfloatArray a = delta(RH, slot, n, d) ? floats(e, d, 9) : NULL;
    free(n);
    return a;
}

F(jboolean, nPartDeltaInto)(JNIEnv *e, jclass c, jlong h, jint slot, jstring name, jfloatArray out) {
    char *n = cstr(e, name);
    float d[9];
    int found = delta(RH, slot, n, d);
    if (found) (*e)->SetFloatArrayRegion(e, out, 0, 9, d);
    free(n);
    return found;
}

static int meshes(R *r, Mesh *m, int space) {
    if (space != CORE_SPACE && space != JAVA_MODEL_SPACE) return fail(r->err, -1, "no space %d", space);
    return bones(r) ? geom(r, m, space) : fail(r->err, -2, "nothing is loaded");
}

F(jint, nBuildMesh)(JNIEnv *e, jclass c, jlong h, jint space) {
    return meshes(RH, &RH->mesh, space);
}

F(jfloatArray, nMeshPositions)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->mesh.pos, RH->mesh.nv * 3);
}

F(jfloatArray, nMeshNormals)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->mesh.nrm, RH->mesh.nv * 3);
}

F(jfloatArray, nMeshUvs)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->mesh.uv, RH->mesh.nv * 2);
}

F(jbyteArray, nMeshGlow)(JNIEnv *e, jclass c, jlong h) {
    return bytes(e, RH->mesh.glow, RH->mesh.nv);
}

F(jintArray, nMeshRuns)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->mesh.run, RH->mesh.nr * 3);
}

F(jint, nPartId)(JNIEnv *e, jclass c, jlong h, jstring name) {
    char *n = cstr(e, name);
    int id = -1;
    for (int s = 0, b = 0; n && id < 0 && s < SLOTS; s++) {
        for (int k = 0; k < RH->slot[s].nbox; k++, b++) if (id < 0 && !strcmp(RH->slot[s].box[k].name, n)) id = b;
    }
    free(n);
    return id;
}

F(jint, nQueryId)(JNIEnv *e, jclass c, jlong h, jstring name) {
    char *n = cstr(e, name);
    int id = RH->nq - 1;
    while (n && id >= 0 && strcmp(RH->qname[id], n)) id--;
    free(n);
    return n ? id : -1;
}

F(jint, nBuildSkin)(JNIEnv *e, jclass c, jlong h) {
    return meshes(RH, &RH->skin, CORE_SPACE);
}

F(jint, nLayout)(JNIEnv *e, jclass c, jlong h) {
    return RH->layout;
}

F(jint, nSkinBoneCount)(JNIEnv *e, jclass c, jlong h) {
    return RH->skin.bones;
}

F(jfloatArray, nSkinPositions)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->skin.pos, RH->skin.nv * 3);
}

F(jfloatArray, nSkinNormals)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->skin.nrm, RH->skin.nv * 3);
}

F(jfloatArray, nSkinUvs)(JNIEnv *e, jclass c, jlong h) {
    return floats(e, RH->skin.uv, RH->skin.nv * 2);
}

F(jbyteArray, nSkinGlow)(JNIEnv *e, jclass c, jlong h) {
    return bytes(e, RH->skin.glow, RH->skin.nv);
}

F(jintArray, nSkinBones)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->skin.bone, RH->skin.nv);
}

F(jintArray, nSkinRuns)(JNIEnv *e, jclass c, jlong h) {
    return ints(e, RH->skin.run, RH->skin.nr * 3);
}

F(jint, nFrame)(JNIEnv *e, jclass c, jlong h, jfloat t, jfloatArray in, jint pc, jint qc, jint space, jfloatArray out) {
    return frame(e, RH, t, in, pc, qc, space, out);
}

F(jint, nFrameF64)(JNIEnv *e, jclass c, jlong h, jdouble t, jfloatArray in, jint pc, jint qc, jint space, jfloatArray out) {
    return frame(e, RH, t, in, pc, qc, space, out);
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
