/*
 * libjoidec stand-in.
 *
 * A small JNI replacement written for this project for the app's native library "joidec"
 * (the external functions of cyou.alrira.alrira.joidec.JoiDec). It is not the original
 * library: the archive work is handed to Debian's libarchive and the text-encoding guess to
 * libuchardet; only the Godot .pck unpacker is written out here, as the format is tiny.
 *
 * Paths coming from Java are turned into plain UTF-8. Entry names are kept as the raw bytes
 * libarchive gives (run under a UTF-8 LC_CTYPE for the call, as on Android). Everything is
 * written below the output folder through directory descriptors opened with O_NOFOLLOW, and
 * names with ".." parts are refused, so no entry can land outside the output folder.
 */
#define _FILE_OFFSET_BITS 64
#include <archive.h>
#include <archive_entry.h>
#include <uchardet/uchardet.h>
#include "common.h"

/* Result codes, as in JoiDec.Result. */
#define RES_OK 0
#define RES_OPEN (-1)
#define RES_ENTRY (-2)
#define RES_DATA (-3)
#define RES_WRITE (-4)
#define RES_PARTIAL (-5)

/* ---------------------------------------------------------------- safe output below a folder */

/* A hard link entry: link to the earlier file, or copy it where links are not possible. */
static int make_hardlink(int root, const char *rel, const char *target)
{
    char *tcopy = strdup(target), *rcopy = strdup(rel), *tleaf, *rleaf;
    int r = -1, tfd = -1, rfd = -1;
    if (tcopy == NULL || rcopy == NULL)
        goto done;
    tfd = walk_parent(root, tcopy, &tleaf);
    rfd = walk_parent(root, rcopy, &rleaf);
    if (tfd < 0 || rfd < 0 || !*tleaf || !*rleaf)
        goto done;
    unlinkat(rfd, rleaf, 0);
    r = linkat(tfd, tleaf, rfd, rleaf, 0);
    if (r != 0) {
        int in = openat(tfd, tleaf, O_RDONLY | O_NOFOLLOW | O_CLOEXEC);
        int out = in < 0 ? -1 : openat(rfd, rleaf, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC, 0644);
        char buf[65536];
        ssize_t n;
        off_t off = 0;
        r = (in >= 0 && out >= 0) ? 0 : -1;
        while (r == 0 && (n = read(in, buf, sizeof buf)) > 0) {
            r = write_all(out, buf, (size_t)n, off);
            off += n;
        }
        if (in >= 0)
            close(in);
        if (out >= 0 && close(out) != 0)
            r = -1;
    }
done:
    if (tfd >= 0)
        close(tfd);
    if (rfd >= 0)
        close(rfd);
    free(tcopy);
    free(rcopy);
    return r;
}

/* ---------------------------------------------------------------- libarchive helpers */

static const char *note_passphrase_request(struct archive *a, void *data)
{
    (void)a;
    *(int *)data = 1;
    return NULL;
}

static struct archive *open_archive(const char *path, const char *password, int *asked)
{
    struct archive *a = archive_read_new();
    if (a == NULL)
        return NULL;
    archive_read_support_filter_all(a);
    archive_read_support_format_all(a);
    if (password != NULL && *password)
        archive_read_add_passphrase(a, password);
    if (asked != NULL)
        archive_read_set_passphrase_callback(a, asked, note_passphrase_request);
    if (archive_read_open_filename(a, path, 65536) < ARCHIVE_WARN) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

static const char *entry_name(struct archive_entry *e)
{
    const char *n = archive_entry_pathname(e);
    return n != NULL ? n : archive_entry_pathname_utf8(e);
}

/* Sum of the uncompressed entry sizes, or -1 when the archive does not open. */
static int64_t total_size(const char *path, const char *password)
{
    struct archive *a = open_archive(path, password, NULL);
    struct archive_entry *e;
    int64_t sum = 0;
    if (a == NULL)
        return -1;
    while (archive_read_next_header(a, &e) >= ARCHIVE_WARN) {
        if (archive_entry_size_is_set(e) && archive_entry_size(e) > 0)
            sum += archive_entry_size(e);
    }
    archive_read_free(a);
    return sum;
}

static int error_mentions_encryption(struct archive *a)
{
    const char *s = archive_error_string(a);
    return s != NULL && (strstr(s, "ncrypt") || strstr(s, "assphrase") || strstr(s, "assword"));
}

/* ---------------------------------------------------------------- JNI: archives */

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_archiveHasPassword(JNIEnv *env, jobject self, jstring jpath)
{
    (void)self;
    char *path = jstr(env, jpath);
    int asked = 0, found = 0;
    locale_guard g;
    if (path == NULL)
        return JNI_FALSE;
    locale_enter(&g);
    struct archive *a = open_archive(path, NULL, &asked);
    if (a != NULL) {
        struct archive_entry *e;
        int r;
        while (!found && (r = archive_read_next_header(a, &e)) != ARCHIVE_EOF) {
            if (r < ARCHIVE_WARN) {
                found = error_mentions_encryption(a);
                break;
            }
            if (archive_entry_is_encrypted(e))
                found = 1;
        }
        if (archive_read_has_encrypted_entries(a) > 0)
            found = 1;
        archive_read_free(a);
    }
    locale_leave(&g);
    free(path);
    return (found || asked) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_archiveGetSize(JNIEnv *env, jobject self, jstring jpath, jstring jpass)
{
    (void)self;
    char *path = jstr(env, jpath), *pass = jstr(env, jpass);
    int64_t sum = -1;
    locale_guard g;
    locale_enter(&g);
    if (path != NULL && pass != NULL)
        sum = total_size(path, pass);
    locale_leave(&g);
    free(path);
    free(pass);
    return (jlong)sum;
}

JNIEXPORT jobjectArray JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_archiveListFiles(JNIEnv *env, jobject self, jstring jpath, jstring jpass)
{
    (void)self;
    char *path = jstr(env, jpath), *pass = jstr(env, jpass);
    char **names = NULL;
    size_t count = 0, cap = 0;
    jobjectArray result = NULL;
    locale_guard g;
    locale_enter(&g);
    struct archive *a = (path && pass) ? open_archive(path, pass, NULL) : NULL;
    if (a != NULL) {
        struct archive_entry *e;
        while (archive_read_next_header(a, &e) >= ARCHIVE_WARN) {
            const char *n = entry_name(e);
            if (n == NULL)
                continue;
            if (count == cap) {
                size_t ncap = cap ? cap * 2 : 64;
                char **nn = realloc(names, ncap * sizeof *nn);
                if (nn == NULL)
                    break;
                names = nn;
                cap = ncap;
            }
            if ((names[count] = strdup(n)) == NULL)
                break;
            count++;
        }
        archive_read_free(a);
    }
    locale_leave(&g);

    jclass bytes = (*env)->FindClass(env, "[B");
    if (bytes != NULL)
        result = (*env)->NewObjectArray(env, (jsize)count, bytes, NULL);
    for (size_t i = 0; result != NULL && i < count; i++) {
        jsize len = (jsize)strlen(names[i]);
        jbyteArray b = (*env)->NewByteArray(env, len);
        if (b == NULL) {
            result = NULL;
            break;
        }
        (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)names[i]);
        (*env)->SetObjectArrayElement(env, result, (jsize)i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    for (size_t i = 0; i < count; i++)
        free(names[i]);
    free(names);
    free(path);
    free(pass);
    return result;
}

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID on_progress;
    int last;
} progress;

/* Reports a percentage when it changes; returns nonzero if the listener threw. */
static int report(progress *p, int percent)
{
    if (p->on_progress == NULL || percent == p->last)
        return 0;
    p->last = percent;
    (*p->env)->CallVoidMethod(p->env, p->listener, p->on_progress, (jint)percent);
    return (*p->env)->ExceptionCheck(p->env) ? 1 : 0;
}

/* The entry name after the prefix is removed, or NULL if nothing is left. */
static const char *strip_name(const char *name, const char *prefix)
{
    size_t plen = strlen(prefix);
    if (plen > 0 && strncmp(name, prefix, plen) == 0)
        name += plen;
    while (*name == '/' || (name[0] == '.' && name[1] == '/'))
        name += name[0] == '/' ? 1 : 2;
    if (*name == 0 || strcmp(name, ".") == 0)
        return NULL;
    return name;
}

JNIEXPORT jint JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_extractArchive(JNIEnv *env, jobject self, jstring jarchive,
                                                    jstring joutput, jstring jtmp, jstring jpass,
                                                    jstring jprefix, jobject listener)
{
    (void)self;
    (void)jtmp; /* everything is written straight into the output folder */
    char *path = jstr(env, jarchive), *output = jstr(env, joutput);
    char *pass = jstr(env, jpass), *prefix = jstr(env, jprefix);
    progress prog = { env, listener, NULL, -1 };
    struct archive *a = NULL;
    int root = -1, rc = RES_OK, errors = 0;
    int64_t total, done = 0;
    locale_guard g;

    locale_enter(&g);
    if (path == NULL || output == NULL || pass == NULL || prefix == NULL) {
        rc = RES_OPEN;
        goto out;
    }
    if (listener != NULL) {
        jclass cls = (*env)->GetObjectClass(env, listener);
        prog.on_progress = (*env)->GetMethodID(env, cls, "onProgress", "(I)V");
        if (prog.on_progress == NULL) {
            (*env)->ExceptionClear(env);
        }
    }
    total = total_size(path, pass);
    if (total < 0 || (a = open_archive(path, pass, NULL)) == NULL) {
        rc = RES_OPEN;
        goto out;
    }
    if ((root = open_root(output)) < 0) {
        rc = RES_WRITE;
        goto out;
    }
    if (report(&prog, 0))
        goto out;

    for (;;) {
        struct archive_entry *e;
        int r = archive_read_next_header(a, &e);
        if (r == ARCHIVE_EOF)
            break;
        if (r < ARCHIVE_WARN) {
            rc = RES_ENTRY;
            goto out;
        }
        const char *raw = entry_name(e);
        const char *name = raw ? strip_name(raw, prefix) : NULL;
        if (name == NULL) {
            if (raw == NULL)
                errors++;
            continue;
        }
        if (!name_is_safe(name)) {
            errors++;
            continue;
        }
        mode_t type = archive_entry_filetype(e);
        const char *hard = archive_entry_hardlink(e);
        if (type == AE_IFDIR) {
            if (make_dir(root, name) != 0)
                errors++;
            continue;
        }
        if (type == AE_IFLNK) {
            if (make_symlink(root, name, archive_entry_symlink(e)) != 0)
                errors++;
            continue;
        }
        if (hard != NULL) {
            const char *target = strip_name(hard, prefix);
            if (target == NULL || !name_is_safe(target) || make_hardlink(root, name, target) != 0)
                errors++;
            continue;
        }
        if (type != AE_IFREG && type != 0)
            continue; /* devices, fifos, sockets */

        mode_t mode = archive_entry_perm(e) & 0777;
        mode = mode ? (mode | 0600) : 0644;
        int fd = create_file(root, name, mode);
        if (fd < 0) {
            errors++;
            continue;
        }
        const void *buf;
        size_t size;
        la_int64_t off, end = 0;
        for (;;) {
            r = archive_read_data_block(a, &buf, &size, &off);
            if (r == ARCHIVE_EOF)
                break;
            if (r < ARCHIVE_WARN) {
                close(fd);
                /* a wrong or missing password shows up here */
                rc = (archive_entry_is_encrypted(e) || error_mentions_encryption(a)) ? RES_ENTRY : RES_DATA;
                goto out;
            }
            if (size > 0 && write_all(fd, buf, size, (off_t)off) != 0) {
                close(fd);
                rc = RES_WRITE;
                goto out;
            }
            if (off + (la_int64_t)size > end)
                end = off + (la_int64_t)size;
            done += (int64_t)size;
            if (total > 0) {
                int pc = (int)(done * 100 / total);
                if (report(&prog, pc > 99 ? 99 : pc)) {
                    close(fd);
                    goto out;
                }
            }
        }
        /* sparse files may end in a hole */
        if (archive_entry_size_is_set(e) && archive_entry_size(e) > end)
            end = archive_entry_size(e);
        if (ftruncate(fd, (off_t)end) != 0 || close(fd) != 0) {
            rc = RES_WRITE;
            goto out;
        }
    }
    if (report(&prog, 100))
        goto out;
    rc = errors ? RES_PARTIAL : RES_OK;

out:
    if (root >= 0)
        close(root);
    if (a != NULL)
        archive_read_free(a);
    locale_leave(&g);
    free(path);
    free(output);
    free(pass);
    free(prefix);
    return rc;
}

/* ---------------------------------------------------------------- JNI: Godot .pck */

static uint64_t le64(const unsigned char *b)
{
    return (uint64_t)le32(b) | (uint64_t)le32(b + 4) << 32;
}

#define GDPC 0x43504447u /* "GDPC" */
#define PACK_DIR_ENCRYPTED 1u
#define PACK_REL_FILEBASE 2u
#define PACK_FILE_ENCRYPTED 1u
#define PACK_FILE_REMOVAL 2u

typedef struct {
    char *name;
    uint64_t ofs, size;
    uint32_t flags;
} pck_file;

static int unpack_pck(int in, off_t fsize, const char *outdir)
{
    unsigned char h[16];
    off_t start = 0, pos;
    uint64_t file_base = 0, min_ofs = UINT64_MAX;
    uint32_t version, flags = 0, count, i, n = 0;
    pck_file *files = NULL;
    int root = -1, ok = 0;

    if (fsize < 4 || read_at(in, h, 4, 0) != 0)
        return 0;
    if (le32(h) != GDPC) {
        /* an executable with the pack appended: ..., pack, u64 pack size, "GDPC" */
        if (fsize < 16 || read_at(in, h, 12, fsize - 12) != 0 || le32(h + 8) != GDPC)
            return 0;
        uint64_t size = le64(h);
        if (size > (uint64_t)(fsize - 12))
            return 0;
        start = fsize - 12 - (off_t)size;
        if (read_at(in, h, 4, start) != 0 || le32(h) != GDPC)
            return 0;
    }
    /* magic, pack format version, engine major, minor, patch */
    if (read_at(in, h, 8, start) != 0)
        return 0;
    version = le32(h + 4);
    pos = start + 20;
    if (version == 2) {
        /* u32 pack flags, u64 file base */
        if (read_at(in, h, 12, pos) != 0)
            return 0;
        flags = le32(h);
        file_base = le64(h + 4);
        pos += 12;
        if (flags & PACK_DIR_ENCRYPTED)
            return 0;
        if (flags & PACK_REL_FILEBASE)
            file_base += (uint64_t)start;
    } else if (version != 1) {
        return 0;
    }
    pos += 16 * 4; /* reserved */
    if (read_at(in, h, 4, pos) != 0)
        return 0;
    count = le32(h);
    pos += 4;
    if ((off_t)count > (fsize - pos) / 36 || (files = calloc(count ? count : 1, sizeof *files)) == NULL)
        return 0;

    /* the directory: u32 path length, path (zero padded), u64 offset, u64 size, md5[16], v2: u32 flags */
    for (n = 0; n < count; n++) {
        unsigned char t[36];
        size_t tlen = version == 2 ? 36 : 32;
        if (read_at(in, h, 4, pos) != 0)
            goto done;
        uint32_t plen = le32(h);
        if (plen == 0 || plen > 65536 || (off_t)plen > fsize - pos - 4)
            goto done;
        files[n].name = calloc(1, (size_t)plen + 1);
        if (files[n].name == NULL || read_at(in, files[n].name, plen, pos + 4) != 0 ||
            read_at(in, t, tlen, pos + 4 + plen) != 0) {
            n++;
            goto done;
        }
        pos += 4 + (off_t)plen + (off_t)tlen;
        files[n].ofs = le64(t);
        files[n].size = le64(t + 8);
        files[n].flags = version == 2 ? le32(t + 32) : 0;
        if (files[n].ofs < min_ofs)
            min_ofs = files[n].ofs;
    }
    if (version == 1) {
        /* Offsets count from the pack start; in a pack appended to an executable they may
         * instead count from the file start, which shows as no data lying before the end of
         * the directory. */
        file_base = (start > 0 && min_ofs != UINT64_MAX && min_ofs >= (uint64_t)pos) ? 0 : (uint64_t)start;
    }

    if ((root = open_root(outdir)) < 0)
        goto done;
    ok = 1;
    for (i = 0; i < count; i++) {
        const char *rel = files[i].name;
        uint64_t at = file_base + files[i].ofs, size = files[i].size;
        if (strncmp(rel, "res://", 6) == 0)
            rel += 6;
        while (*rel == '/')
            rel++;
        if (files[i].flags & PACK_FILE_REMOVAL)
            continue; /* a patch entry that deletes a file */
        if ((files[i].flags & PACK_FILE_ENCRYPTED) || !*rel || !name_is_safe(rel) ||
            at > (uint64_t)fsize || size > (uint64_t)fsize - at ||
            copy_out(in, (off_t)at, size, root, rel) != 0)
            ok = 0;
    }
    close(root);
done:
    for (i = 0; i < n; i++)
        free(files[i].name);
    free(files);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_extractPck(JNIEnv *env, jobject self, jstring jin, jstring jout)
{
    (void)self;
    char *ipath = jstr(env, jin), *opath = jstr(env, jout);
    int ok = 0;
    if (ipath != NULL && opath != NULL) {
        int in = open(ipath, O_RDONLY | O_CLOEXEC);
        struct stat st;
        if (in >= 0) {
            if (fstat(in, &st) == 0)
                ok = unpack_pck(in, st.st_size, opath);
            close(in);
        }
    }
    free(ipath);
    free(opath);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- JNI: text encoding */

JNIEXPORT jbyteArray JNICALL
Java_cyou_alrira_alrira_joidec_JoiDec_getEncoding(JNIEnv *env, jobject self, jbyteArray data)
{
    (void)self;
    char name[64] = "UTF-8";
    jsize len = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    if (len > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        uchardet_t ud = uchardet_new();
        if (bytes != NULL && ud != NULL) {
            uchardet_handle_data(ud, (const char *)bytes, (size_t)len);
            uchardet_data_end(ud);
            const char *cs = uchardet_get_charset(ud);
            if (cs != NULL && *cs) {
                strncpy(name, cs, sizeof name - 1);
                name[sizeof name - 1] = 0;
            }
        }
        if (ud != NULL)
            uchardet_delete(ud);
        if (bytes != NULL)
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    jsize n = (jsize)strlen(name);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)name);
    return out;
}
