/*
 * Stand-in for libdownloadengine.so, the download engine behind libmediaserver_jni.so.
 * It downloads nothing: it keeps its tasks in memory and moves a started task through
 * downloading (half of its size more on each listing) to completed. mediaserver_jni.c
 * calls the de_* functions below.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { WAITING = 0, RUNNING = 1, PAUSED = 2, DONE = 3 };

struct task {
    long long id;
    int state;
    long long size, done;
    int rate;
    char *name, *data, *user;
    struct task *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct task *tasks;
static long long next_id = 1;
static char load_path[4096], download_path[4096];

static struct task *find(long long id)
{
    struct task *t;
    for (t = tasks; t && t->id != id; t = t->next)
        ;
    return t;
}

int de_init(const char *dir)
{
    return dir ? 0 : -1;
}

void de_fini(void)
{
    struct task *t;
    pthread_mutex_lock(&lock);
    while ((t = tasks)) {
        tasks = t->next;
        free(t->name); free(t->data); free(t->user); free(t);
    }
    pthread_mutex_unlock(&lock);
}

int de_set_load_path(const char *path)
{
    snprintf(load_path, sizeof load_path, "%s", path ? path : "");
    return 0;
}

int de_set_download_path(const char *path)
{
    snprintf(download_path, sizeof download_path, "%s", path ? path : "");
    return 0;
}

int de_clear_load_path(void)
{
    load_path[0] = 0;
    return 0;
}

/* 0 when created; 1 without a download path. */
int de_create(const char *data, const char *name, const char *user, int start)
{
    struct task *t, **p;
    if (!download_path[0])
        return 1;
    t = calloc(1, sizeof *t);
    t->name = strdup(name);
    t->data = strdup(data);
    t->user = strdup(user);
    /* nothing is fetched: the size grows with the segment list it was given */
    t->size = 1024LL * (long long)strlen(data);
    t->state = start ? RUNNING : PAUSED;
    pthread_mutex_lock(&lock);
    t->id = next_id++;
    for (p = &tasks; *p; p = &(*p)->next)
        ;
    *p = t;
    pthread_mutex_unlock(&lock);
    return 0;
}

void de_update(long long id, const char *user)
{
    struct task *t;
    pthread_mutex_lock(&lock);
    if ((t = find(id))) {
        free(t->user);
        t->user = strdup(user);
    }
    pthread_mutex_unlock(&lock);
}

void de_destroy(long long id)
{
    struct task **p, *t;
    pthread_mutex_lock(&lock);
    for (p = &tasks; (t = *p); p = &t->next)
        if (t->id == id) {
            *p = t->next;
            free(t->name); free(t->data); free(t->user); free(t);
            break;
        }
    pthread_mutex_unlock(&lock);
}

/* state 1 for a start, 2 for a stop; a completed task stays completed. */
int de_set_state(long long id, int start)
{
    struct task *t;
    int err = -1;
    pthread_mutex_lock(&lock);
    if ((t = find(id))) {
        if (t->state != DONE)
            t->state = start ? RUNNING : PAUSED;
        t->rate = 0;
        err = 0;
    }
    pthread_mutex_unlock(&lock);
    return err;
}

float de_percent(long long id)
{
    struct task *t;
    float f = 0;
    pthread_mutex_lock(&lock);
    if ((t = find(id)) && t->size > 0)
        f = (float)t->done / (float)t->size;
    pthread_mutex_unlock(&lock);
    return f;
}

static void put(char **buf, size_t *len, size_t *cap, const char *s, size_t n)
{
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        *buf = realloc(*buf, *cap);
    }
    memcpy(*buf + *len, s, n);
    *len += n;
    (*buf)[*len] = 0;
}

static void put_str(char **buf, size_t *len, size_t *cap, const char *s)
{
    char esc[8];
    put(buf, len, cap, "\"", 1);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') {
            esc[0] = '\\'; esc[1] = *s;
            put(buf, len, cap, esc, 2);
        } else if ((unsigned char)*s < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", *s);
            put(buf, len, cap, esc, 6);
        } else {
            put(buf, len, cap, s, 1);
        }
    }
    put(buf, len, cap, "\"", 1);
}

/*
 * The task list as JSON, each running task half its size further on; the caller frees it.
 * Ids and sizes are strings, userData is the JSON text given at create or update.
 */
char *de_list(void)
{
    char *buf = NULL, num[160];
    size_t len = 0, cap = 0;
    struct task *t;
    pthread_mutex_lock(&lock);
    put(&buf, &len, &cap, "[", 1);
    for (t = tasks; t; t = t->next) {
        if (t->state == RUNNING) {
            long long step = (t->size + 1) / 2;
            if (step > t->size - t->done)
                step = t->size - t->done;
            t->done += step;
            t->rate = (int)step;
            if (t->done >= t->size) {
                t->state = DONE;
                t->rate = 0;
            }
        }
        if (t != tasks)
            put(&buf, &len, &cap, ",", 1);
        snprintf(num, sizeof num, "{\"id\":\"%lld\",\"state\":%d,\"fileSize\":\"%lld\","
                 "\"downloadedSize\":\"%lld\",\"downloadRate\":%d,\"failedCode\":0,\"name\":",
                 t->id, t->state, t->size, t->done, t->rate);
        put(&buf, &len, &cap, num, strlen(num));
        put_str(&buf, &len, &cap, t->name);
        put(&buf, &len, &cap, ",\"userData\":", 12);
        put_str(&buf, &len, &cap, t->user);
        put(&buf, &len, &cap, "}", 1);
    }
    put(&buf, &len, &cap, "]", 1);
    pthread_mutex_unlock(&lock);
    return buf;
}

void de_free(char *s)
{
    free(s);
}
