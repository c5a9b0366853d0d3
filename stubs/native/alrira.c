/*
 * libalrira stand-in.
 *
 * A small JNI replacement written for this project for the app's native library "alrira"
 * (the external functions of cyou.alrira.alrira.utilities.FileUtils and
 * cyou.alrira.alrira.enigma.EnigmaVB). It is not the original library: zip archives are handed
 * to Debian's libarchive and CAB archives to libmspack; the small formats (RPG Maker RGSSAD,
 * Flash projector, Electron asar, PE section table, UTF-16LE names) are read here.
 *
 * Paths coming from Java are turned into plain UTF-8. Archive entries are written below the
 * output folder through directory descriptors opened with O_NOFOLLOW, and names with ".."
 * parts are refused, so no entry can land outside the output folder.
 */
#define _FILE_OFFSET_BITS 64
#include <archive.h>
#include <archive_entry.h>
#include <mspack.h>
#include "common.h"

/* ---------------------------------------------------------------- file helpers */

static uint16_t le16(const unsigned char *b)
{
    return (uint16_t)(b[0] | b[1] << 8);
}

static void put_le32(unsigned char *b, uint32_t v)
{
    b[0] = (unsigned char)v;
    b[1] = (unsigned char)(v >> 8);
    b[2] = (unsigned char)(v >> 16);
    b[3] = (unsigned char)(v >> 24);
}

/* Windows names: backslashes to '/', leading slashes and "./" dropped; NULL when unusable. */
static const char *clean_name(char *name)
{
    for (char *p = name; *p; p++)
        if (*p == '\\')
            *p = '/';
    while (*name == '/' || (name[0] == '.' && name[1] == '/'))
        name += name[0] == '/' ? 1 : 2;
    if (*name == 0 || !name_is_safe(name))
        return NULL;
    return name;
}

/* Makes the parent folders of rel below root. */
static int make_parents(int root, const char *rel)
{
    char *copy = strdup(rel), *leaf;
    if (copy == NULL)
        return -1;
    int fd = walk_parent(root, copy, &leaf);
    free(copy);
    if (fd < 0)
        return -1;
    close(fd);
    return 0;
}

static off_t file_size(int fd)
{
    struct stat st;
    return fstat(fd, &st) == 0 ? st.st_size : -1;
}

/* The end of each call below: closes in and root where open and frees the two strings. */
static void release(int in, int root, char *path, char *output)
{
    if (in >= 0)
        close(in);
    if (root >= 0)
        close(root);
    free(path);
    free(output);
}

/* ---------------------------------------------------------------- RPG Maker RGSSAD */

/* Copies size bytes at off to rel, xor'ing each 4-byte word with a key that steps key*7+3. */
static int rgss_copy(int in, off_t off, uint32_t size, uint32_t key, int root, const char *rel)
{
    unsigned char buf[65536]; /* a multiple of 4, so words never straddle two reads */
    int out = create_file(root, rel, 0644);
    off_t pos = 0;
    if (out < 0)
        return -1;
    while (size > 0) {
        size_t n = size > sizeof buf ? sizeof buf : size;
        if (read_at(in, buf, n, off + pos) != 0) {
            close(out);
            return -1;
        }
        for (size_t i = 0; i < n; i += 4) {
            if (i + 4 <= n) {
                put_le32(buf + i, le32(buf + i) ^ key);
            } else {
                for (size_t k = 0; i + k < n; k++)
                    buf[i + k] ^= (unsigned char)(key >> (8 * k));
            }
            key = key * 7 + 3;
        }
        if (write_all(out, buf, n, pos) != 0) {
            close(out);
            return -1;
        }
        pos += (off_t)n;
        size -= (uint32_t)n;
    }
    return close(out);
}

/* Version 1 (XP, VX): name length, name, size, data, each entry after the other. */
static int rgss_v1(int in, off_t fsize, int root)
{
    uint32_t key = 0xDEADCAFEu;
    off_t pos = 8;
    unsigned char b[4];
    int ok = 1;
    while (pos < fsize) {
        if (read_at(in, b, 4, pos) != 0)
            return 0;
        uint32_t nlen = le32(b) ^ key;
        key = key * 7 + 3;
        pos += 4;
        if (nlen == 0 || nlen > 65536 || (off_t)nlen > fsize - pos)
            return 0;
        char *name = malloc((size_t)nlen + 1);
        if (name == NULL || read_at(in, name, nlen, pos) != 0) {
            free(name);
            return 0;
        }
        for (uint32_t i = 0; i < nlen; i++) {
            name[i] = (char)(name[i] ^ (key & 0xFF));
            key = key * 7 + 3;
        }
        name[nlen] = 0;
        pos += nlen;
        if (read_at(in, b, 4, pos) != 0) {
            free(name);
            return 0;
        }
        uint32_t size = le32(b) ^ key;
        key = key * 7 + 3;
        pos += 4;
        if ((off_t)size > fsize - pos) {
            free(name);
            return 0;
        }
        const char *rel = clean_name(name);
        if (rel == NULL || rgss_copy(in, pos, size, key, root, rel) != 0)
            ok = 0;
        free(name);
        pos += size;
    }
    return ok;
}

/* Version 3 (VX Ace): a seed, then a table of offset, size, data key, name; offset 0 ends it. */
static int rgss_v3(int in, off_t fsize, int root)
{
    unsigned char b[16];
    off_t pos = 12;
    int ok = 1;
    if (read_at(in, b, 4, 8) != 0)
        return 0;
    uint32_t key = le32(b) * 9 + 3;
    for (;;) {
        if (read_at(in, b, 4, pos) != 0)
            return 0;
        uint32_t offset = le32(b) ^ key;
        if (offset == 0)
            break;
        if (read_at(in, b + 4, 12, pos + 4) != 0)
            return 0;
        uint32_t size = le32(b + 4) ^ key, dkey = le32(b + 8) ^ key, nlen = le32(b + 12) ^ key;
        pos += 16;
        if (nlen == 0 || nlen > 65536 || (off_t)nlen > fsize - pos)
            return 0;
        char *name = malloc((size_t)nlen + 1);
        if (name == NULL || read_at(in, name, nlen, pos) != 0) {
            free(name);
            return 0;
        }
        for (uint32_t i = 0; i < nlen; i++)
            name[i] = (char)(name[i] ^ ((key >> (8 * (i % 4))) & 0xFF));
        name[nlen] = 0;
        pos += nlen;
        const char *rel = clean_name(name);
        if (rel == NULL || (off_t)offset > fsize || (off_t)size > fsize - (off_t)offset ||
            rgss_copy(in, offset, size, dkey, root, rel) != 0)
            ok = 0;
        free(name);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_extractRGSSA(JNIEnv *env, jobject self, jstring jarchive, jstring joutput)
{
    (void)self;
    char *path = jstr(env, jarchive), *output = jstr(env, joutput);
    unsigned char h[8];
    int ok = 0, in = -1, root = -1;
    if (path == NULL || output == NULL)
        goto out;
    if ((in = open(path, O_RDONLY | O_CLOEXEC)) < 0)
        goto out;
    off_t fsize = file_size(in);
    if (fsize < 8 || read_at(in, h, 8, 0) != 0 || memcmp(h, "RGSSAD\0", 7) != 0)
        goto out;
    if (h[7] != 1 && h[7] != 3)
        goto out;
    if ((root = open_root(output)) < 0)
        goto out;
    ok = h[7] == 1 ? rgss_v1(in, fsize, root) : rgss_v3(in, fsize, root);
out:
    release(in, root, path, output);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- Flash projector */

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_extractProjector(JNIEnv *env, jobject self, jstring jarchive, jstring joutput)
{
    (void)self;
    char *path = jstr(env, jarchive), *output = jstr(env, joutput);
    unsigned char t[8];
    int ok = 0, in = -1, out = -1;
    if (path == NULL || output == NULL || (in = open(path, O_RDONLY | O_CLOEXEC)) < 0)
        goto done;
    off_t fsize = file_size(in);
    /* ... swf, u32 0xFA123456, u32 swf length */
    if (fsize < 16 || read_at(in, t, 8, fsize - 8) != 0 || le32(t) != 0xFA123456u)
        goto done;
    uint32_t len = le32(t + 4);
    if (len < 8 || (off_t)len > fsize - 8)
        goto done;
    off_t start = fsize - 8 - (off_t)len;
    if (read_at(in, t, 3, start) != 0 || t[1] != 'W' || t[2] != 'S' ||
        (t[0] != 'F' && t[0] != 'C' && t[0] != 'Z'))
        goto done;
    char *slash = strrchr(output, '/');
    if (slash != NULL && slash != output) {
        *slash = 0;
        mkdir_p(output);
        *slash = '/';
    }
    if ((out = open(output, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644)) < 0)
        goto done;
    char buf[65536];
    off_t pos = 0;
    ok = 1;
    while (ok && pos < (off_t)len) {
        size_t n = (off_t)len - pos > (off_t)sizeof buf ? sizeof buf : (size_t)((off_t)len - pos);
        if (read_at(in, buf, n, start + pos) != 0 || write_all(out, buf, n, pos) != 0)
            ok = 0;
        pos += (off_t)n;
    }
    if (close(out) != 0)
        ok = 0;
    out = -1;
done:
    release(in, -1, path, output);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- CAB through libmspack */

JNIEXPORT jint JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_extractCAB(JNIEnv *env, jobject self, jstring jarchive, jstring joutput)
{
    (void)self;
    char *path = jstr(env, jarchive), *output = jstr(env, joutput);
    struct mscab_decompressor *d = NULL;
    struct mscabd_cabinet *cabs = NULL;
    int rc = MSPACK_ERR_OK, root = -1;

    MSPACK_SYS_SELFTEST(rc);
    if (rc != MSPACK_ERR_OK)
        goto done;
    if (path == NULL || output == NULL) {
        rc = MSPACK_ERR_ARGS;
        goto done;
    }
    if ((d = mspack_create_cab_decompressor(NULL)) == NULL) {
        rc = MSPACK_ERR_NOMEMORY;
        goto done;
    }
    /* search() also finds a cabinet inside a self-extracting executable */
    if ((cabs = d->search(d, path)) == NULL) {
        rc = d->last_error(d);
        if (rc == MSPACK_ERR_OK)
            rc = MSPACK_ERR_SIGNATURE; /* no cabinet in the file */
        goto done;
    }
    if ((root = open_root(output)) < 0) {
        rc = MSPACK_ERR_OPEN;
        goto done;
    }
    for (struct mscabd_cabinet *cab = cabs; cab != NULL; cab = cab->next) {
        for (struct mscabd_file *f = cab->files; f != NULL; f = f->next) {
            char *name = strdup(f->filename ? f->filename : "");
            const char *rel = name ? clean_name(name) : NULL;
            char *full = rel ? malloc(strlen(output) + strlen(rel) + 2) : NULL;
            int r = MSPACK_ERR_OPEN;
            if (full != NULL && make_parents(root, rel) == 0) {
                sprintf(full, "%s/%s", output, rel);
                r = d->extract(d, f, full);
            }
            if (r != MSPACK_ERR_OK && rc == MSPACK_ERR_OK)
                rc = r;
            free(full);
            free(name);
        }
    }
done:
    if (cabs != NULL)
        d->close(d, cabs);
    if (d != NULL)
        mspack_destroy_cab_decompressor(d);
    release(-1, root, path, output);
    return rc;
}

/* ---------------------------------------------------------------- PE section table */

JNIEXPORT jlong JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_PEGetSectionAddress(JNIEnv *env, jobject self, jstring jpe, jstring jsection)
{
    (void)self;
    char *path = jstr(env, jpe), *section = jstr(env, jsection);
    unsigned char h[64], s[40];
    jlong result = -1;
    int in = -1;
    size_t slen = section ? strlen(section) : 0;
    if (path == NULL || section == NULL || slen == 0 || slen > 8 || (in = open(path, O_RDONLY | O_CLOEXEC)) < 0)
        goto done;
    off_t fsize = file_size(in);
    if (fsize < 64 || read_at(in, h, 64, 0) != 0 || h[0] != 'M' || h[1] != 'Z')
        goto done;
    off_t pe = le32(h + 0x3C);
    /* "PE\0\0", then the COFF header: machine, section count, ..., optional header size */
    if (pe > fsize - 24 || read_at(in, h, 24, pe) != 0 || memcmp(h, "PE\0\0", 4) != 0)
        goto done;
    unsigned count = le16(h + 6);
    off_t table = pe + 24 + le16(h + 20);
    for (unsigned i = 0; i < count; i++) {
        if (read_at(in, s, 40, table + 40 * (off_t)i) != 0)
            break;
        /* the name is 8 bytes, zero padded only when shorter */
        if (memcmp(s, section, slen) == 0 && (slen == 8 || s[slen] == 0)) {
            result = (jlong)le32(s + 20); /* PointerToRawData */
            break;
        }
    }
done:
    release(in, -1, path, section);
    return result;
}

/* ---------------------------------------------------------------- Electron asar */

typedef struct {
    const char *s;
    size_t n, i;
    int in, root, ok, depth;
    off_t base, fsize;
} json;

static void ws(json *j)
{
    while (j->i < j->n && (j->s[j->i] == ' ' || j->s[j->i] == '\t' || j->s[j->i] == '\n' || j->s[j->i] == '\r'))
        j->i++;
}

static int peek(json *j)
{
    ws(j);
    return j->i < j->n ? (unsigned char)j->s[j->i] : -1;
}

static int eat(json *j, char c)
{
    if (peek(j) != (unsigned char)c)
        return 0;
    j->i++;
    return 1;
}

static int hex4(json *j, uint32_t *v)
{
    *v = 0;
    if (j->i + 4 > j->n)
        return 0;
    for (int k = 0; k < 4; k++) {
        char c = j->s[j->i++];
        *v <<= 4;
        if (c >= '0' && c <= '9')
            *v |= (uint32_t)(c - '0');
        else if (c >= 'a' && c <= 'f')
            *v |= (uint32_t)(c - 'a' + 10);
        else if (c >= 'A' && c <= 'F')
            *v |= (uint32_t)(c - 'A' + 10);
        else
            return 0;
    }
    return 1;
}

/* A JSON string as malloc'd UTF-8 (when out is not NULL); 0 on bad input. */
static int string(json *j, char **out)
{
    if (!eat(j, '"'))
        return 0;
    size_t cap = 16, len = 0;
    char *buf = NULL;
    if (out != NULL && (buf = malloc(cap)) == NULL)
        return 0;
    while (j->i < j->n && j->s[j->i] != '"') {
        char tmp[4];
        size_t tn = 1;
        char c = j->s[j->i++];
        tmp[0] = c;
        if (c == '\\') {
            if (j->i >= j->n)
                break;
            c = j->s[j->i++];
            switch (c) {
            case 'b': tmp[0] = '\b'; break;
            case 'f': tmp[0] = '\f'; break;
            case 'n': tmp[0] = '\n'; break;
            case 'r': tmp[0] = '\r'; break;
            case 't': tmp[0] = '\t'; break;
            case 'u': {
                uint32_t v, w;
                uint16_t u[2];
                char enc[8];
                if (!hex4(j, &v))
                    goto bad;
                u[0] = (uint16_t)v;
                tn = 1;
                if (v >= 0xD800 && v <= 0xDBFF && j->i + 6 <= j->n && j->s[j->i] == '\\' && j->s[j->i + 1] == 'u') {
                    size_t save = j->i;
                    j->i += 2;
                    if (hex4(j, &w) && w >= 0xDC00 && w <= 0xDFFF) {
                        u[1] = (uint16_t)w;
                        tn = 2;
                    } else {
                        j->i = save;
                    }
                }
                tn = utf16_to_utf8(u, tn, enc);
                memcpy(tmp, enc, tn);
                break;
            }
            default: tmp[0] = c; break; /* \" \\ \/ */
            }
        }
        if (buf != NULL) {
            if (len + tn + 1 > cap) {
                char *nb = realloc(buf, cap * 2 + tn);
                if (nb == NULL)
                    goto bad;
                buf = nb;
                cap = cap * 2 + tn;
            }
            memcpy(buf + len, tmp, tn);
            len += tn;
        }
    }
    if (j->i >= j->n)
        goto bad;
    j->i++; /* closing quote */
    if (out != NULL) {
        buf[len] = 0;
        *out = buf;
    }
    return 1;
bad:
    free(buf);
    return 0;
}

static int number(json *j, uint64_t *v)
{
    int any = 0;
    *v = 0;
    if (peek(j) == '-')
        j->i++;
    while (j->i < j->n && j->s[j->i] >= '0' && j->s[j->i] <= '9') {
        *v = *v * 10 + (uint64_t)(j->s[j->i++] - '0');
        any = 1;
    }
    while (j->i < j->n && j->s[j->i] && strchr(".eE+-0123456789", j->s[j->i]) != NULL)
        j->i++;
    return any;
}

static int literal(json *j, const char *word)
{
    size_t l = strlen(word);
    ws(j);
    if (j->i + l > j->n || memcmp(j->s + j->i, word, l) != 0)
        return 0;
    j->i += l;
    return 1;
}

static int skip_value(json *j)
{
    int c = peek(j);
    uint64_t v;
    if (++j->depth > 512)
        return 0;
    int ok = 0;
    if (c == '"') {
        ok = string(j, NULL);
    } else if (c == '{' || c == '[') {
        char close = c == '{' ? '}' : ']';
        j->i++;
        ok = 1;
        if (!eat(j, close)) {
            do {
                if (c == '{' && !(string(j, NULL) && eat(j, ':'))) {
                    ok = 0;
                    break;
                }
                if (!skip_value(j)) {
                    ok = 0;
                    break;
                }
            } while (eat(j, ','));
            ok = ok && eat(j, close);
        }
    } else if (c == 't' || c == 'f' || c == 'n') {
        ok = literal(j, "true") || literal(j, "false") || literal(j, "null");
    } else {
        ok = number(j, &v);
    }
    j->depth--;
    return ok;
}

/* A number that may also be written as a string ("offset": "123"). */
static int count_value(json *j, uint64_t *v)
{
    if (peek(j) == '"') {
        char *s = NULL;
        if (!string(j, &s))
            return 0;
        *v = strtoull(s, NULL, 10);
        free(s);
        return 1;
    }
    return number(j, v);
}

static int asar_files(json *j, const char *path);

/* One node: {"files": {...}} for a folder, {"offset", "size", ...} for a file. */
static int asar_node(json *j, const char *path)
{
    int files = 0, unpacked = 0, link = 0, has_size = 0;
    uint64_t offset = 0, size = 0;
    if (++j->depth > 512 || !eat(j, '{'))
        return 0;
    if (!eat(j, '}')) {
        do {
            char *key = NULL;
            int ok;
            if (!string(j, &key) || !eat(j, ':')) {
                free(key);
                return 0;
            }
            if (strcmp(key, "files") == 0) {
                files = 1;
                ok = asar_files(j, path);
            } else if (strcmp(key, "offset") == 0) {
                ok = count_value(j, &offset);
            } else if (strcmp(key, "size") == 0) {
                ok = has_size = count_value(j, &size);
            } else if (strcmp(key, "unpacked") == 0) {
                unpacked = literal(j, "true");
                ok = unpacked || skip_value(j);
            } else {
                if (strcmp(key, "link") == 0)
                    link = 1;
                ok = skip_value(j);
            }
            free(key);
            if (!ok)
                return 0;
        } while (eat(j, ','));
        if (!eat(j, '}'))
            return 0;
    }
    j->depth--;
    if (files) {
        if (*path && make_dir(j->root, path) != 0)
            j->ok = 0;
    } else if (!link && !unpacked && has_size && *path) {
        off_t at = j->base + (off_t)offset;
        if (offset > (uint64_t)j->fsize || at > j->fsize || size > (uint64_t)(j->fsize - at) ||
            copy_out(j->in, at, size, j->root, path) != 0)
            j->ok = 0;
    }
    return 1;
}

static int asar_files(json *j, const char *path)
{
    if (!eat(j, '{'))
        return 0;
    if (eat(j, '}'))
        return 1;
    do {
        char *name = NULL;
        if (!string(j, &name) || !eat(j, ':')) {
            free(name);
            return 0;
        }
        int bad = !*name || strchr(name, '/') || strcmp(name, ".") == 0 || strcmp(name, "..") == 0;
        char *child = bad ? NULL : malloc(strlen(path) + strlen(name) + 2);
        int ok;
        if (child != NULL) {
            sprintf(child, "%s%s%s", path, *path ? "/" : "", name);
            ok = asar_node(j, child);
        } else {
            j->ok = 0;
            ok = skip_value(j);
        }
        free(child);
        free(name);
        if (!ok)
            return 0;
    } while (eat(j, ','));
    return eat(j, '}');
}

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_extractAsar(JNIEnv *env, jobject self, jstring jarchive, jstring joutput)
{
    (void)self;
    char *path = jstr(env, jarchive), *output = jstr(env, joutput), *text = NULL;
    unsigned char h[16];
    int in = -1, root = -1, ok = 0;
    if (path == NULL || output == NULL || (in = open(path, O_RDONLY | O_CLOEXEC)) < 0)
        goto done;
    off_t fsize = file_size(in);
    /* u32 4, u32 header pickle size, then the pickle: u32 payload size, u32 length, JSON */
    if (fsize < 16 || read_at(in, h, 16, 0) != 0 || le32(h) != 4)
        goto done;
    uint32_t header = le32(h + 4), len = le32(h + 12);
    if (header < 8 || (off_t)header > fsize - 8 || len > header - 8)
        goto done;
    if ((text = malloc((size_t)len + 1)) == NULL || read_at(in, text, len, 16) != 0)
        goto done;
    text[len] = 0;
    if ((root = open_root(output)) < 0)
        goto done;
    json j = { text, len, 0, in, root, 1, 0, 8 + (off_t)header, fsize };
    ok = asar_node(&j, "") && j.ok;
done:
    free(text);
    release(in, root, path, output);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- zip through libarchive */

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_utilities_FileUtils_extractZip(JNIEnv *env, jobject self, jstring jarchive, jstring joutput)
{
    (void)self;
    char *path = jstr(env, jarchive), *output = jstr(env, joutput);
    struct archive *a = NULL;
    int root = -1, ok = 0;
    locale_guard g;
    locale_enter(&g);
    if (path == NULL || output == NULL || (a = archive_read_new()) == NULL)
        goto done;
    /* reads the central directory, so a zip appended to an executable is found too */
    archive_read_support_format_zip_seekable(a);
    if (archive_read_open_filename(a, path, 65536) < ARCHIVE_WARN)
        goto done;
    if ((root = open_root(output)) < 0)
        goto done;
    ok = 1;
    for (;;) {
        struct archive_entry *e;
        int r = archive_read_next_header(a, &e);
        if (r == ARCHIVE_EOF)
            break;
        if (r < ARCHIVE_WARN) {
            ok = 0;
            break;
        }
        const char *raw = archive_entry_pathname(e);
        if (raw == NULL)
            raw = archive_entry_pathname_utf8(e);
        char *name = raw ? strdup(raw) : NULL;
        const char *rel = NULL;
        if (name != NULL) {
            rel = name;
            while (*rel == '/' || (rel[0] == '.' && rel[1] == '/'))
                rel += rel[0] == '/' ? 1 : 2;
            if (*rel == 0 || strcmp(rel, ".") == 0) {
                free(name);
                continue;
            }
        }
        if (rel == NULL || !name_is_safe(rel)) {
            ok = 0;
        } else if (archive_entry_filetype(e) == AE_IFDIR) {
            if (make_dir(root, rel) != 0)
                ok = 0;
        } else if (archive_entry_filetype(e) == AE_IFLNK) {
            if (make_symlink(root, rel, archive_entry_symlink(e)) != 0)
                ok = 0;
        } else {
            mode_t mode = archive_entry_perm(e) & 0777;
            int fd = create_file(root, rel, mode ? (mode | 0600) : 0644);
            const void *buf;
            size_t size;
            la_int64_t off, end = 0;
            if (fd < 0) {
                ok = 0;
            } else {
                while ((r = archive_read_data_block(a, &buf, &size, &off)) != ARCHIVE_EOF) {
                    if (r < ARCHIVE_WARN || (size > 0 && write_all(fd, buf, size, (off_t)off) != 0)) {
                        ok = 0;
                        break;
                    }
                    if (off + (la_int64_t)size > end)
                        end = off + (la_int64_t)size;
                }
                if (ftruncate(fd, (off_t)end) != 0)
                    ok = 0;
                if (close(fd) != 0)
                    ok = 0;
            }
        }
        free(name);
        if (!ok)
            break;
    }
done:
    if (a != NULL)
        archive_read_free(a);
    locale_leave(&g);
    release(-1, root, path, output);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- EnigmaVB names */

JNIEXPORT jbyteArray JNICALL
Java_cyou_alrira_alrira_enigma_EnigmaVB_decodeUTF16LE(JNIEnv *env, jobject self, jbyteArray data)
{
    (void)self;
    jsize len = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    size_t n = (size_t)len / 2, units = 0;
    uint16_t *u = malloc((n + 1) * sizeof *u);
    char *out = malloc(n * 3 + 1);
    jbyteArray result = NULL;
    if (u != NULL && out != NULL) {
        jbyte *b = len > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
        for (; b != NULL && units < n; units++) {
            uint16_t c = (uint16_t)((unsigned char)b[2 * units] | (unsigned char)b[2 * units + 1] << 8);
            if (c == 0)
                break; /* terminator */
            u[units] = c;
        }
        if (b != NULL)
            (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
        size_t olen = utf16_to_utf8(u, units, out);
        result = (*env)->NewByteArray(env, (jsize)olen);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, (jsize)olen, (const jbyte *)out);
    }
    free(u);
    free(out);
    return result;
}
