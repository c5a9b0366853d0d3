/*
 * Helpers shared by the JNI stand-ins alrira.c and joidec.c; each includes this file and is
 * compiled on its own. Java strings to UTF-8, a UTF-8 LC_CTYPE for libarchive calls, and output
 * written below a folder through directory descriptors opened with O_NOFOLLOW.
 */
#pragma once
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <locale.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

/* ---------------------------------------------------------------- strings and locale */

/* UTF-16 units to UTF-8; out must hold 3 * n + 1 bytes. Lone surrogates become U+FFFD. */
static size_t utf16_to_utf8(const uint16_t *u, size_t n, char *out)
{
    size_t o = 0;
    for (size_t i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00u);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = 0xFFFD;
        }
        if (c < 0x80) {
            out[o++] = (char)c;
        } else if (c < 0x800) {
            out[o++] = (char)(0xC0 | (c >> 6));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[o++] = (char)(0xE0 | (c >> 12));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else {
            out[o++] = (char)(0xF0 | (c >> 18));
            out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        }
    }
    out[o] = 0;
    return o;
}

/* A Java string as a malloc'd standard UTF-8 C string ("" for null). */
static char *jstr(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (u == NULL)
        return NULL;
    char *out = malloc((size_t)n * 3 + 1);
    if (out != NULL)
        utf16_to_utf8(u, (size_t)n, out);
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

/* libarchive converts names by the current LC_CTYPE; use UTF-8 for the call on this thread. */
typedef struct {
    locale_t loc, old;
} locale_guard;

static void locale_enter(locale_guard *g)
{
    g->loc = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t)0);
    if (g->loc == (locale_t)0)
        g->loc = newlocale(LC_CTYPE_MASK, "en_US.UTF-8", (locale_t)0);
    g->old = g->loc != (locale_t)0 ? uselocale(g->loc) : (locale_t)0;
}

static void locale_leave(locale_guard *g)
{
    if (g->loc != (locale_t)0) {
        uselocale(g->old);
        freelocale(g->loc);
    }
}

/* ---------------------------------------------------------------- files */

static uint32_t le32(const unsigned char *b)
{
    return (uint32_t)b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24;
}

/* Reads (pread) or writes (pwrite) all len bytes at off; 0, or -1 on error or end of file. */
static int io_all(int fd, char *p, size_t len, off_t off, int wr)
{
    while (len > 0) {
        ssize_t n = wr ? pwrite(fd, p, len, off) : pread(fd, p, len, off);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        off += n;
        len -= (size_t)n;
    }
    return 0;
}

static int read_at(int fd, void *buf, size_t len, off_t off)
{
    return io_all(fd, buf, len, off, 0);
}

static int write_all(int fd, const void *buf, size_t len, off_t off)
{
    return io_all(fd, (char *)buf, len, off, 1);
}

static int mkdir_p(const char *path)
{
    char *p = strdup(path);
    if (p == NULL)
        return -1;
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0755);
            *s = '/';
        }
    }
    int r = mkdir(p, 0755);
    struct stat st;
    if (r != 0)
        r = (stat(p, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
    free(p);
    return r;
}

/* Opens (creating it) the output folder as a directory descriptor. */
static int open_root(const char *path)
{
    if (mkdir_p(path) != 0)
        return -1;
    return open(path, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
}

/* A relative name is usable when no part of it is "..". Leading slashes are ignored. */
static int name_is_safe(const char *name)
{
    const char *p = name;
    while (*p) {
        while (*p == '/')
            p++;
        const char *e = p;
        while (*e && *e != '/')
            e++;
        if (e - p == 2 && p[0] == '.' && p[1] == '.')
            return 0;
        p = e;
    }
    return 1;
}

/*
 * Walks the relative name rel (modified in place) below the directory descriptor root,
 * creating directories on the way and never following a symbolic link. Returns a descriptor of
 * the directory that holds the last part and sets *leaf to that part ("" when the name is only
 * the root itself), or -1.
 */
static int walk_parent(int root, char *rel, char **leaf)
{
    int fd = dup(root);
    char *p = rel;
    if (fd < 0)
        return -1;
    for (;;) {
        while (*p == '/')
            p++;
        char *slash = strchr(p, '/');
        char *next = slash;
        while (next != NULL && *next == '/')
            next++;
        if (slash == NULL || *next == 0) {
            if (slash != NULL)
                *slash = 0;
            *leaf = strcmp(p, ".") == 0 ? p + 1 : p;
            return fd;
        }
        *slash = 0;
        if (strcmp(p, ".") != 0) {
            if (mkdirat(fd, p, 0755) != 0 && errno != EEXIST) {
                close(fd);
                return -1;
            }
            int nfd = openat(fd, p, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
            close(fd);
            if (nfd < 0)
                return -1;
            fd = nfd;
        }
        p = next;
    }
}

/* Makes the directory rel (and its parents) below root. */
static int make_dir(int root, const char *rel)
{
    char *copy = strdup(rel), *leaf;
    if (copy == NULL)
        return -1;
    int fd = walk_parent(root, copy, &leaf), r = -1;
    if (fd >= 0) {
        struct stat st;
        r = 0;
        if (*leaf && mkdirat(fd, leaf, 0755) != 0)
            r = (fstatat(fd, leaf, &st, AT_SYMLINK_NOFOLLOW) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
        close(fd);
    }
    free(copy);
    return r;
}

/* Creates (or truncates) the regular file rel below root for writing; replaces a symlink. */
static int create_file(int root, const char *rel, mode_t mode)
{
    char *copy = strdup(rel), *leaf;
    if (copy == NULL)
        return -1;
    int fd = walk_parent(root, copy, &leaf), out = -1;
    if (fd >= 0) {
        if (*leaf) {
            int flags = O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC;
            out = openat(fd, leaf, flags, mode);
            if (out < 0 && errno == ELOOP) {
                unlinkat(fd, leaf, 0);
                out = openat(fd, leaf, flags, mode);
            }
        }
        close(fd);
    }
    free(copy);
    return out;
}

/* Whether a link at rel pointing to target stays inside the output folder, read as text. */
static int link_stays_inside(const char *rel, const char *target)
{
    long depth = -1; /* the link's own name does not count */
    for (const char *p = rel; *p;) {
        while (*p == '/')
            p++;
        const char *e = p;
        while (*e && *e != '/')
            e++;
        if (e > p && !(e - p == 1 && *p == '.'))
            depth++;
        p = e;
    }
    for (const char *p = target; *p;) {
        while (*p == '/')
            p++;
        const char *e = p;
        while (*e && *e != '/')
            e++;
        if (e - p == 2 && p[0] == '.' && p[1] == '.') {
            if (--depth < 0)
                return 0;
        } else if (e > p && !(e - p == 1 && *p == '.')) {
            depth++;
        }
        p = e;
    }
    return 1;
}

/* A symbolic link entry; absolute targets and targets leading outside are skipped (not an error). */
static int make_symlink(int root, const char *rel, const char *target)
{
    if (target == NULL || target[0] == '/' || target[0] == 0 || !link_stays_inside(rel, target))
        return 0;
    char *copy = strdup(rel), *leaf;
    if (copy == NULL)
        return -1;
    int fd = walk_parent(root, copy, &leaf), r = -1;
    if (fd >= 0) {
        if (*leaf) {
            unlinkat(fd, leaf, 0);
            r = symlinkat(target, fd, leaf);
        }
        close(fd);
    }
    free(copy);
    return r;
}

/* Copies len bytes at off of in to the file rel below root. */
static int copy_out(int in, off_t off, uint64_t len, int root, const char *rel)
{
    int out = create_file(root, rel, 0644);
    char buf[65536];
    off_t pos = 0;
    if (out < 0)
        return -1;
    while (len > 0) {
        size_t n = len > sizeof buf ? sizeof buf : (size_t)len;
        if (read_at(in, buf, n, off + pos) != 0 || write_all(out, buf, n, pos) != 0) {
            close(out);
            return -1;
        }
        pos += (off_t)n;
        len -= n;
    }
    return close(out);
}
