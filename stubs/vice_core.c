/*
 * Stand-in for the native emulator core (library "jni"), for running the app off-device.
 *
 * It implements exactly the three entry points that de.melberio.eightbitwonders.vice.ViceEmulation
 * declares (nativeIntFunc, nativeStringFunc, nativeVoidFunc; each takes a function name and its
 * arguments) and does plain work behind them: a table of the core's resources with each machine's
 * defaults, a key matrix and a keyboard buffer, a RAM, joystick port values (paddle pots, mouse
 * positions), attached
 * disk/tape/cartridge images and autostart requests, the datasette's state, reset, and a frame
 * buffer of the machine's screen size that each frame draws from that state (the C128 has a second
 * one, its 80-column VDC screen). Snapshots are written to and read from
 * files. There is no CPU emulation and no ROM.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAX_RES 128
#define RAM_SIZE 65536
#define KEYBUF 0x0277   /* C64 keyboard buffer and its length at 0xC6 */
#define KEYBUF_LEN 0xC6
#define KEYBUF_MAX 10

typedef struct { char name[64]; int is_string; int ival; char sval[256]; } resource_t;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static char machine[16] = "";
static resource_t resources[MAX_RES];
static int resource_count = 0;
static unsigned char ram[RAM_SIZE];
static unsigned char vic[0x40];
static unsigned char ted[0x20];
static int matrix[16];
static int joystick[128];
static int paddle[128][2];    /* pot x and y of each port, 0..255 */
static int mouse[128][2];     /* the mouse position of each port, summed from its movements */
static char disk[12][512];
static int disk_readonly[12];
static char tape[512];
static char cartridge[512];
static int cartridge_type = -1;
static char autostart_file[512];
static char autostart_entry[64];
static int logging = 1;
static int width = 384, height = 272;
static int *framebuf = NULL;
static long frames = 0;
static int resets = 0;
static int datasette = 0;   /* the datasette's last command: 0 stop, 1 play, 2 forward, 3 rewind, 4 record */
static int vdc_width = 0, vdc_height = 0;   /* the C128's second (80-column) monitor, 0 where there is none */
static int *vdcbuf = NULL;
static int locks = 0;      /* the C128's locking keys: 40/80 DISPLAY (bit 0), CAPS LOCK (bit 1) */
static int restores = 0;   /* RESTORE presses */

/* the 16 colours of the VIC-II, ARGB */
static const int palette[16] = {
    0xff000000, 0xffffffff, 0xff880000, 0xffaaffee, 0xffcc44cc, 0xff00cc55, 0xff0000aa, 0xffeeee77,
    0xffdd8855, 0xff664400, 0xffff7777, 0xff333333, 0xff777777, 0xffaaff66, 0xff0088ff, 0xffbbbbbb};

static resource_t *find_resource(const char *name, int create) {
    for (int i = 0; i < resource_count; i++)
        if (strcmp(resources[i].name, name) == 0) return &resources[i];
    if (!create || resource_count >= MAX_RES) return NULL;
    resource_t *r = &resources[resource_count++];
    memset(r, 0, sizeof(*r));
    snprintf(r->name, sizeof(r->name), "%s", name);
    return r;
}

static void set_int(const char *name, int value) {
    resource_t *r = find_resource(name, 1);
    if (r) { r->is_string = 0; r->ival = value; }
}

static void set_string(const char *name, const char *value) {
    resource_t *r = find_resource(name, 1);
    if (!r) return;
    /* a number stays a number, so get_int_resource reads it */
    char *end;
    long v = strtol(value, &end, 10);
    if (*value && *end == 0) { r->is_string = 0; r->ival = (int) v; }
    else { r->is_string = 1; snprintf(r->sval, sizeof(r->sval), "%s", value); }
}

static void reset_machine(void) {
    memset(ram, 0, sizeof(ram));
    memset(matrix, 0, sizeof(matrix));
    memset(vic, 0, sizeof(vic));
    memset(ted, 0, sizeof(ted));
    vic[0x11] = 0x1b;   /* text mode, 25 rows */
    resets++;
}

static void machine_init(const char *name) {
    snprintf(machine, sizeof(machine), "%s", name);
    resource_count = 0;
    memset(joystick, 0, sizeof(joystick));
    locks = restores = 0;
    memset(disk, 0, sizeof(disk));
    tape[0] = cartridge[0] = autostart_file[0] = autostart_entry[0] = 0;
    cartridge_type = -1;
    datasette = 0;
    vdc_width = vdc_height = 0;
    set_int("MachineVideoStandard", 1);
    set_int("Speed", 100);
    set_int("WarpMode", 0);
    set_int("Drive8Type", 0);
    set_int("Drive9Type", 0);
    set_int("Drive10Type", 0);
    set_int("Drive11Type", 0);
    if (strcmp(name, "C64") == 0) {
        width = 384; height = 272;
        set_int("Drive8Type", 1541); set_int("BorderColor", 14); set_int("BackgroundColor", 6);
    } else if (strcmp(name, "C128") == 0) {
        width = 384; height = 272;
        set_int("Drive8Type", 1571); set_int("BorderColor", 13); set_int("BackgroundColor", 11);
        vdc_width = 640; vdc_height = 200;
    } else if (strcmp(name, "VIC20") == 0) {
        width = 448; height = 284;
        set_int("Drive8Type", 1541); set_int("BorderColor", 3); set_int("BackgroundColor", 1);
    } else if (strcmp(name, "PET") == 0) {
        width = 320; height = 200;
        set_int("Drive8Type", 2031); set_int("Model", 6); set_int("BorderColor", 0); set_int("BackgroundColor", 0);
    } else {   /* PLUS4 */
        width = 384; height = 288;
        set_int("Drive8Type", 1551); set_int("BorderColor", 12); set_int("BackgroundColor", 1);
    }
    free(framebuf);
    framebuf = calloc((size_t) width * height, sizeof(int));
    free(vdcbuf);
    vdcbuf = vdc_width ? calloc((size_t) vdc_width * vdc_height, sizeof(int)) : NULL;
    frames = 0;
    resets = 0;
    reset_machine();
}

static void fill(int x0, int y0, int w, int h, int color) {
    for (int y = y0; y < y0 + h && y < height; y++)
        for (int x = x0; x < x0 + w && x < width; x++)
            if (x >= 0 && y >= 0) framebuf[y * width + x] = color;
}

/* one frame: border, screen, the typed characters as blocks, the key matrix, a blinking cursor */
static void run_frame(void) {
    if (!framebuf) return;
    resource_t *b = find_resource("BorderColor", 0), *g = find_resource("BackgroundColor", 0);
    int border = palette[(b ? b->ival : 0) & 15], back = palette[(g ? g->ival : 0) & 15];
    int bx = width / 10, by = height / 8;
    fill(0, 0, width, height, border);
    fill(bx, by, width - 2 * bx, height - 2 * by, back);
    int fg = palette[(g ? g->ival : 0) == 1 ? 6 : 1];   /* blue on a white screen, else white */
    int n = ram[KEYBUF_LEN] > KEYBUF_MAX ? KEYBUF_MAX : ram[KEYBUF_LEN];
    for (int i = 0; i < n; i++) fill(bx + 8 * i, by, 7, 7, palette[(ram[KEYBUF + i] & 15) | 1]);
    if ((frames / 16) % 2 == 0) fill(bx + 8 * n, by, 7, 7, fg);
    for (int row = 0; row < 8; row++)
        for (int col = 0; col < 8; col++)
            if (matrix[row] & (1 << col)) fill(width - bx - 64 + 8 * col, height - by - 64 + 8 * row, 7, 7, fg);
    /* the VDC screen: the typed characters in its own colours, no border */
    if (vdcbuf) {
        for (int i = 0; i < vdc_width * vdc_height; i++) vdcbuf[i] = palette[0];
        for (int i = 0; i < n; i++)
            for (int y = 0; y < 7; y++) for (int x = 0; x < 7; x++) vdcbuf[y * vdc_width + 8 * i + x] = palette[5];
    }
    frames++;
}

static int snapshot_write(const char *path) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    fprintf(f, "VICESNAP %s %d\n", machine, resource_count);
    fwrite(resources, sizeof(resource_t), (size_t) resource_count, f);
    fwrite(ram, 1, sizeof(ram), f);
    fwrite(vic, 1, sizeof(vic), f);
    int ok = ferror(f) == 0;
    return fclose(f) == 0 && ok ? 0 : -1;
}

static int snapshot_read(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    char name[16]; int count;
    int ok = fscanf(f, "VICESNAP %15s %d\n", name, &count) == 2 && strcmp(name, machine) == 0
             && count >= 0 && count <= MAX_RES;
    if (ok) {
        ok = fread(resources, sizeof(resource_t), (size_t) count, f) == (size_t) count
             && fread(ram, 1, sizeof(ram), f) == sizeof(ram) && fread(vic, 1, sizeof(vic), f) == sizeof(vic);
        if (ok) resource_count = count;
    }
    fclose(f);
    return ok ? 0 : -1;
}

/* a file URI names its path; anything else is taken as a path */
static const char *path_of(const char *uri) {
    return strncmp(uri, "file://", 7) == 0 ? uri + 7 : uri;
}

/* the type id in a CRT file's header, -1 for anything else */
static int crt_getid(const char *path) {
    FILE *f = fopen(path_of(path), "rb");
    if (!f) return -1;
    unsigned char h[0x40];
    size_t n = fread(h, 1, sizeof(h), f);
    fclose(f);
    if (n < 0x40 || memcmp(h, "C64 CARTRIDGE   ", 16) != 0) return -1;
    return (h[0x16] << 8) | h[0x17];
}

static const char *cart_groups[][2] = {{"All", "0"}, {"Freezer", "1"}, {"Game", "2"}, {"Utility", "3"}};

/* the C64/C128 cartridges a raw image can be attached as: name, type id, group */
static const struct { const char *name; int id; int group; } carts[] = {
    {"Action Replay", 1, 1}, {"Final Cartridge III", 3, 1}, {"Ocean", 5, 2}, {"Magic Desk", 19, 2},
    {"Simons' BASIC", 4, 3}, {"Expert Cartridge", 6, 1}};
#define CART_COUNT ((int) (sizeof(carts) / sizeof(carts[0])))

static int has_carts(void) { return strcmp(machine, "C64") == 0 || strcmp(machine, "C128") == 0; }

/* the byte offset of a D64 track/sector */
static long d64_offset(int track, int sector) {
    long o = 0;
    for (int t = 1; t < track; t++) o += t <= 17 ? 21 : t <= 24 ? 19 : t <= 30 ? 18 : 17;
    return (o + sector) * 256;
}

/* "TYP name" lines of a D64's directory or a T64's entries */
static void image_contents(const char *uri, char *out, size_t size) {
    static const char *types[] = {"DEL", "SEQ", "PRG", "USR", "REL"};
    out[0] = 0;
    FILE *f = fopen(path_of(uri), "rb");
    if (!f) return;
    unsigned char b[256];
    char name[17];
    size_t len = 0;
    if (fread(b, 1, 32, f) == 32 && memcmp(b, "C64", 3) == 0) {
        /* T64: the entry table follows the 64-byte header */
        fseek(f, 0x22, SEEK_SET);
        unsigned char n[2];
        int entries = fread(n, 1, 2, f) == 2 ? n[0] | n[1] << 8 : 0;
        for (int i = 0; i < entries && i < 64; i++) {
            fseek(f, 0x40 + 32 * i, SEEK_SET);
            if (fread(b, 1, 32, f) != 32 || b[0] != 1) continue;
            memcpy(name, b + 16, 16); name[16] = 0;
            for (int j = 15; j >= 0 && name[j] == ' '; j--) name[j] = 0;
            len += snprintf(out + len, len < size ? size - len : 0, "PRG %s\n", name);
        }
    } else {
        int track = 18, sector = 1;
        for (int hops = 0; track != 0 && hops < 19; hops++) {
            fseek(f, d64_offset(track, sector), SEEK_SET);
            if (fread(b, 1, 256, f) != 256) break;
            for (int e = 0; e < 8; e++) {
                unsigned char *d = b + 32 * e;
                if ((d[2] & 7) > 4 || d[2] == 0) continue;
                int n = 0;
                while (n < 16 && d[5 + n] != 0xa0) { name[n] = (char) d[5 + n]; n++; }
                name[n] = 0;
                len += snprintf(out + len, len < size ? size - len : 0, "%s %s\n", types[d[2] & 7], name);
            }
            track = b[0]; sector = b[1];
        }
    }
    fclose(f);
}

/* a blank image of the type's size; a D64 gets its header (name, id) and an empty directory */
static int create_image(const char *path, int type, const char *name, const char *id) {
    long size;
    switch (type) {
        case 1541: size = 174848; break;
        case 1571: size = 349696; break;
        case 1581: size = 819200; break;
        case 8050: size = 533248; break;
        case 8250: size = 1066496; break;
        case 1531: size = 20; break;
        default: return -1;
    }
    unsigned char *image = calloc((size_t) size, 1);
    if (!image) return -1;
    if (type == 1531) {
        memcpy(image, "C64-TAPE-RAW", 12);
        image[12] = 1;
    } else if (type == 1541) {
        unsigned char *bam = image + d64_offset(18, 0);
        bam[0] = 18; bam[1] = 1; bam[2] = 0x41;
        memset(bam + 0x90, 0xa0, 0x1b);
        for (int i = 0; i < 16 && name[i]; i++) bam[0x90 + i] = (unsigned char) name[i];
        for (int i = 0; i < 2 && id[i]; i++) bam[0xa2 + i] = (unsigned char) id[i];
        bam[0xa5] = '2'; bam[0xa6] = 'A';
        image[d64_offset(18, 1) + 1] = 0xff;
    }
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(image, 1, (size_t) size, f) == (size_t) size;
    if (f && fclose(f) != 0) ok = 0;
    free(image);
    return ok ? 0 : -1;
}

/* keysyms typed on a hardware keyboard go to the keyboard buffer as PETSCII */
static void keysym_pressed(int keysym) {
    int c = -1;
    if (keysym == 0xff0d) c = 13;
    else if (keysym == 0xff08) c = 20;
    else if (keysym >= 'a' && keysym <= 'z') c = keysym - 'a' + 'A';
    else if (keysym >= 0x20 && keysym < 0x7f) c = keysym;
    if (c >= 0 && ram[KEYBUF_LEN] < KEYBUF_MAX) ram[KEYBUF + ram[KEYBUF_LEN]++] = (unsigned char) c;
}

/* a key of the on-screen keyboard; rows below 0 are the keys outside the matrix */
static void key_pressed(int row, int col) {
    if (row == -3) restores++;
    else if (row == -4) locks ^= 1 << (col & 7);
    else if (row >= 0) matrix[row & 15] |= 1 << (col & 7);
}

/* --- argument access --- */

static jobject arg(JNIEnv *env, jobjectArray args, int i) {
    if (!args || i >= (*env)->GetArrayLength(env, args)) return NULL;
    return (*env)->GetObjectArrayElement(env, args, i);
}

static int int_arg(JNIEnv *env, jobjectArray args, int i, int def) {
    jobject o = arg(env, args, i);
    if (!o) return def;
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    if (!(*env)->IsInstanceOf(env, o, integer)) return def;
    return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, integer, "intValue", "()I"));
}

static void str_arg(JNIEnv *env, jobjectArray args, int i, char *buf, size_t size) {
    buf[0] = 0;
    jobject o = arg(env, args, i);
    if (!o || !(*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "java/lang/String"))) return;
    const char *s = (*env)->GetStringUTFChars(env, (jstring) o, NULL);
    snprintf(buf, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, (jstring) o, s);
}

static int is(const char *fn, const char *name) { return strcmp(fn, name) == 0; }

static int int_func(JNIEnv *env, const char *fn, jobjectArray args) {
    char s[512];
    if (is(fn, "get_int_resource")) {
        str_arg(env, args, 0, s, sizeof(s));
        resource_t *r = find_resource(s, 0);
        return r && !r->is_string ? r->ival : int_arg(env, args, 1, 0);
    }
    if (is(fn, "get_screen_width")) return int_arg(env, args, 0, 0) == 1 ? vdc_width : width;
    if (is(fn, "get_screen_height")) return int_arg(env, args, 0, 0) == 1 ? vdc_height : height;
    if (is(fn, "get_datasette_state")) return datasette;
    if (is(fn, "get_frame_count")) return (int) frames;
    if (is(fn, "get_reset_count")) return resets;
    if (is(fn, "mem_peek")) return ram[int_arg(env, args, 0, 0) & 0xffff];
    if (is(fn, "vicii_peek")) return vic[int_arg(env, args, 0, 0) & 0x3f];
    if (is(fn, "ted_peek")) return ted[int_arg(env, args, 0, 0) & 0x1f];
    if (is(fn, "keyboard_matrix_row")) return matrix[int_arg(env, args, 0, 0) & 15];
    if (is(fn, "keyboard_locks")) return locks;
    if (is(fn, "keyboard_restores")) return restores;
    if (is(fn, "joystick_get")) return joystick[int_arg(env, args, 0, 0) & 127];
    if (is(fn, "paddle_get")) return paddle[int_arg(env, args, 0, 0) & 127][int_arg(env, args, 1, 0) & 1];
    if (is(fn, "mouse_get")) return mouse[int_arg(env, args, 0, 0) & 127][int_arg(env, args, 1, 0) & 1];
    if (is(fn, "get_c64_cartridge_group_count")) return 4;
    if (is(fn, "get_c64_cartridge_group_filter")) return atoi(cart_groups[int_arg(env, args, 0, 0) & 3][1]);
    if (is(fn, "get_c64_cartridge_group_text_is_ressource_id")) return 0;
    if (is(fn, "crt_getid")) { str_arg(env, args, 0, s, sizeof(s)); return crt_getid(s); }
    if (is(fn, "snapshot_write")) { str_arg(env, args, 0, s, sizeof(s)); return snapshot_write(s); }
    if (is(fn, "snapshot_read")) { str_arg(env, args, 0, s, sizeof(s)); return snapshot_read(s); }
    if (is(fn, "get_cartridge_count")) return has_carts() ? CART_COUNT : 0;
    if (is(fn, "get_cartridge_id")) return carts[int_arg(env, args, 0, 0) % CART_COUNT].id;
    if (is(fn, "get_cartridge_flags")) return carts[int_arg(env, args, 0, 0) % CART_COUNT].group;
    if (is(fn, "get_cartridge_type")) return cartridge_type;
    if (is(fn, "get_disk_readonly")) { int u = int_arg(env, args, 0, 8); return u >= 8 && u <= 11 ? disk_readonly[u] : -1; }
    if (is(fn, "create_image")) {
        char name[32], id[8];
        str_arg(env, args, 0, s, sizeof(s));
        str_arg(env, args, 2, name, sizeof(name));
        str_arg(env, args, 3, id, sizeof(id));
        return create_image(s, int_arg(env, args, 1, 0), name, id);
    }
    if (is(fn, "attach_disk")) {
        int unit = int_arg(env, args, 0, 8);
        if (unit < 8 || unit > 11) return -1;
        str_arg(env, args, 1, disk[unit], sizeof(disk[unit]));
        disk_readonly[unit] = int_arg(env, args, 2, 0);
        return 0;
    }
    if (is(fn, "attach_tape")) { str_arg(env, args, 1, tape, sizeof(tape)); return 0; }
    if (is(fn, "attach_cartridge")) {
        cartridge_type = int_arg(env, args, 0, 0);
        str_arg(env, args, 1, cartridge, sizeof(cartridge));
        return 0;
    }
    if (is(fn, "autostart")) {
        str_arg(env, args, 0, autostart_file, sizeof(autostart_file));
        str_arg(env, args, 1, autostart_entry, sizeof(autostart_entry));
        return 0;
    }
    if (logging) fprintf(stderr, "jni stand-in: unknown int function %s\n", fn);
    return -1;
}

static const char *string_func(JNIEnv *env, const char *fn, jobjectArray args, char *out, size_t size) {
    char s[256];
    out[0] = 0;
    if (is(fn, "get_string_resource")) {
        str_arg(env, args, 0, s, sizeof(s));
        resource_t *r = find_resource(s, 0);
        if (r && r->is_string) snprintf(out, size, "%s", r->sval);
        else if (r) snprintf(out, size, "%d", r->ival);
        else str_arg(env, args, 1, out, size);
    } else if (is(fn, "get_c64_cartridge_group_name")) {
        snprintf(out, size, "%s", cart_groups[int_arg(env, args, 0, 0) & 3][0]);
    } else if (is(fn, "get_cartridge_name")) {
        snprintf(out, size, "%s", carts[int_arg(env, args, 0, 0) % CART_COUNT].name);
    } else if (is(fn, "get_image_contents")) {
        str_arg(env, args, 0, s, sizeof(s));
        image_contents(s, out, size);
    } else if (is(fn, "get_attached_disk")) {
        { int u = int_arg(env, args, 0, 8); snprintf(out, size, "%s", u >= 8 && u <= 11 ? disk[u] : ""); }
    } else if (is(fn, "get_attached_tape")) {
        snprintf(out, size, "%s", tape);
    } else if (is(fn, "get_attached_cartridge")) {
        snprintf(out, size, "%s", cartridge);
    } else if (is(fn, "get_autostart")) {
        snprintf(out, size, autostart_entry[0] ? "%s %s" : "%s", autostart_file, autostart_entry);
    } else if (is(fn, "get_monitor_name")) {
        snprintf(out, size, "%s", int_arg(env, args, 0, 0) == 1 ? "VDC" : "VIC-II");
    } else if (is(fn, "get_machine")) {
        snprintf(out, size, "%s", machine);
    } else {
        return NULL;
    }
    return out;
}

static void void_func(JNIEnv *env, const char *fn, jobjectArray args) {
    char s[256], v[256];
    if (is(fn, "machine_init")) { str_arg(env, args, 0, s, sizeof(s)); machine_init(s); }
    else if (is(fn, "machine_shutdown")) { resource_count = 0; machine[0] = 0; }
    else if (is(fn, "machine_trigger_reset")) reset_machine();
    else if (is(fn, "machine_run_frame")) run_frame();
    else if (is(fn, "get_frame")) {
        jobject o = arg(env, args, 0);
        int second = int_arg(env, args, 1, 0) == 1;
        int *buf = second ? vdcbuf : framebuf, size = second ? vdc_width * vdc_height : width * height;
        if (o && buf) {
            jsize n = (*env)->GetArrayLength(env, (jintArray) o);
            (*env)->SetIntArrayRegion(env, (jintArray) o, 0, n < size ? n : size, buf);
        }
    }
    else if (is(fn, "set_resource")) {
        str_arg(env, args, 0, s, sizeof(s));
        str_arg(env, args, 1, v, sizeof(v));
        set_string(s, v);
    }
    else if (is(fn, "set_int_resource")) { str_arg(env, args, 0, s, sizeof(s)); set_int(s, int_arg(env, args, 1, 0)); }
    else if (is(fn, "petmodel_set")) { str_arg(env, args, 0, s, sizeof(s)); set_string("Model", s); }
    else if (is(fn, "keyboard_key_pressed")) key_pressed(int_arg(env, args, 0, 0), int_arg(env, args, 1, 0));
    else if (is(fn, "keyboard_key_released") && int_arg(env, args, 0, 0) >= 0)
        matrix[int_arg(env, args, 0, 0) & 15] &= ~(1 << (int_arg(env, args, 1, 0) & 7));
    else if (is(fn, "keyboard_key_clear")) memset(matrix, 0, sizeof(matrix));
    else if (is(fn, "keyboard_keysym_pressed")) keysym_pressed(int_arg(env, args, 0, 0));
    else if (is(fn, "keyboard_keysym_released")) { /* the buffer keeps the key */ }
    else if (is(fn, "joystick_set")) joystick[int_arg(env, args, 0, 0) & 127] = int_arg(env, args, 1, 0);
    else if (is(fn, "paddle_set")) {
        paddle[int_arg(env, args, 0, 0) & 127][0] = int_arg(env, args, 1, 0);
        paddle[int_arg(env, args, 0, 0) & 127][1] = int_arg(env, args, 2, 0);
    }
    else if (is(fn, "mouse_move")) {
        mouse[int_arg(env, args, 0, 0) & 127][0] += int_arg(env, args, 1, 0);
        mouse[int_arg(env, args, 0, 0) & 127][1] += int_arg(env, args, 2, 0);
    }
    else if (is(fn, "datasette_control")) datasette = int_arg(env, args, 0, 0);
    else if (is(fn, "detach_tape")) { tape[0] = 0; datasette = 0; }
    else if (is(fn, "set_logging")) logging = int_arg(env, args, 0, 1);
    else if (logging) fprintf(stderr, "jni stand-in: unknown void function %s\n", fn);
}

/* --- the entry points of ViceEmulation --- */

#define FN_NAME(env, jfn, buf) \
    char buf[64]; { const char *c = (*env)->GetStringUTFChars(env, jfn, NULL); \
    snprintf(buf, sizeof(buf), "%s", c); (*env)->ReleaseStringUTFChars(env, jfn, c); }

JNIEXPORT jint JNICALL Java_de_melberio_eightbitwonders_vice_ViceEmulation_nativeIntFunc(
        JNIEnv *env, jclass cls, jstring jfn, jobjectArray args) {
    FN_NAME(env, jfn, fn)
    pthread_mutex_lock(&mutex);
    int r = int_func(env, fn, args);
    pthread_mutex_unlock(&mutex);
    return r;
}

JNIEXPORT jstring JNICALL Java_de_melberio_eightbitwonders_vice_ViceEmulation_nativeStringFunc(
        JNIEnv *env, jclass cls, jstring jfn, jobjectArray args) {
    FN_NAME(env, jfn, fn)
    char out[4096];
    pthread_mutex_lock(&mutex);
    const char *r = string_func(env, fn, args, out, sizeof(out));
    pthread_mutex_unlock(&mutex);
    return r ? (*env)->NewStringUTF(env, r) : NULL;
}

JNIEXPORT void JNICALL Java_de_melberio_eightbitwonders_vice_ViceEmulation_nativeVoidFunc(
        JNIEnv *env, jclass cls, jstring jfn, jobjectArray args) {
    FN_NAME(env, jfn, fn)
    pthread_mutex_lock(&mutex);
    void_func(env, fn, args);
    pthread_mutex_unlock(&mutex);
}
