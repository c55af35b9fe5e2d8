/*
 * Stand-in for the outside download engine library, which can't be had (see downloadengine.h).
 * Tasks live in one table under one mutex. A running task has a transfer thread that fetches its
 * URL, then each server resource in turn, with libcurl, appending to the task's file. The task
 * list is saved as plain text in the download path. Member sign-in has no server: it hands out
 * member ids for the run, and never kicks out or asks to sign in again.
 */
#define _GNU_SOURCE
#include "downloadengine.h"

#include <curl/curl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/stat.h>
#include <unistd.h>

enum { WAITING, RUNNING, PAUSED, SUCCESS, FAILED };
enum { OK, NO_SDCARD, INVALID_PATH, TASK_ALREADY_EXIST };
enum { LOGIN_SUCCESS, LOGIN_FAILED };
enum { ERROR_INVALID_USERNAME = 2, ERROR_INVALID_PASSWORD = 3 };

struct task {
    long long id, fileSize, downloadedSize;
    int state, downloadRate, failedCode;
    int active, stop;       /* a transfer thread runs; it is asked to end */
    char *url, *fileName;
    char **servers;
    int serverCount;
    struct task *next;
};

struct transfer {
    struct task *task;
    CURL *curl;
    curl_off_t offset;
};

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sIdle = PTHREAD_COND_INITIALIZER;
static struct task *sTasks;
static long long sNextId = 1;
static char sPath[PATH_MAX], sPeerId[17];
static int sNetworkType;

static de_member_callback sMemberCallback;
static char **sMembers;     /* member id n signs in as sMembers[n - 1] */
static int sMemberCount, sCurrentMember;

static struct task *find(long long id)
{
    struct task *t = sTasks;
    while (t && t->id != id)
        t = t->next;
    return t;
}

static void append(struct task *t)
{
    struct task **link = &sTasks;
    while (*link)
        link = &(*link)->next;
    *link = t;
}

static void drop(struct task *t)
{
    for (int i = 0; i < t->serverCount; i++)
        free(t->servers[i]);
    free(t->servers);
    free(t->url);
    free(t->fileName);
    free(t);
}

static char *task_path(struct task *t)
{
    char *name = NULL;
    if (asprintf(&name, "%s/%s", sPath, t->fileName) < 0)
        name = NULL;
    return name;
}

static void put_json_string(FILE *out, const char *s)
{
    fputc('"', out);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\')
            fprintf(out, "\\%c", *s);
        else if ((unsigned char)*s < 0x20)
            fprintf(out, "\\u%04x", *s);
        else
            fputc(*s, out);
    }
    fputc('"', out);
}

/* With sLock held. */
static void save(void)
{
    char name[PATH_MAX + 8];
    FILE *out;
    snprintf(name, sizeof name, "%s/.tasks", sPath);
    if (!sPath[0] || !(out = fopen(name, "w")))
        return;
    for (struct task *t = sTasks; t; t = t->next)
        fprintf(out, "%lld\t%d\t%lld\t%lld\t%d\t%s\t%s\n", t->id, t->state, t->fileSize,
                t->downloadedSize, t->failedCode, t->url, t->fileName);
    fclose(out);
}

static int on_progress(void *arg, curl_off_t total, curl_off_t now, curl_off_t up, curl_off_t sent)
{
    struct transfer *x = arg;
    curl_off_t rate = 0;
    int stop;
    curl_easy_getinfo(x->curl, CURLINFO_SPEED_DOWNLOAD_T, &rate);
    pthread_mutex_lock(&sLock);
    if (total > 0)
        x->task->fileSize = x->offset + total;
    x->task->downloadedSize = x->offset + now;
    x->task->downloadRate = (int)rate;
    stop = x->task->stop;
    pthread_mutex_unlock(&sLock);
    return stop;
}

/* Appends what url has past the file's end; 0, the HTTP status of an error, or curl's code. */
static int fetch(struct task *t, const char *url, const char *name)
{
    struct transfer x = { t, curl_easy_init(), 0 };
    FILE *file = fopen(name, "ab");
    long status = 0;
    CURLcode rc = CURLE_WRITE_ERROR;
    if (file && x.curl && fseeko(file, 0, SEEK_END) == 0) {
        x.offset = ftello(file);
        curl_easy_setopt(x.curl, CURLOPT_URL, url);
        curl_easy_setopt(x.curl, CURLOPT_WRITEDATA, file);
        curl_easy_setopt(x.curl, CURLOPT_RESUME_FROM_LARGE, x.offset);
        curl_easy_setopt(x.curl, CURLOPT_FAILONERROR, 1L);
        curl_easy_setopt(x.curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(x.curl, CURLOPT_NOPROGRESS, 0L);
        curl_easy_setopt(x.curl, CURLOPT_XFERINFOFUNCTION, on_progress);
        curl_easy_setopt(x.curl, CURLOPT_XFERINFODATA, &x);
        rc = curl_easy_perform(x.curl);
        curl_easy_getinfo(x.curl, CURLINFO_RESPONSE_CODE, &status);
    }
    curl_easy_cleanup(x.curl);
    if (file)
        fclose(file);
    return rc == CURLE_OK ? 0 : status >= 400 ? (int)status : (int)rc;
}

static void *transfer(void *arg)
{
    struct task *t = arg;
    struct stat st;
    char *url, *name;
    int code = -1;
    pthread_mutex_lock(&sLock);
    name = task_path(t);
    for (int i = 0; code && !t->stop && i <= t->serverCount; i++) {
        url = strdup(i ? t->servers[i - 1] : t->url);
        pthread_mutex_unlock(&sLock);
        code = fetch(t, url, name);
        free(url);
        pthread_mutex_lock(&sLock);
    }
    if (!t->stop) {
        t->state = code ? FAILED : SUCCESS;
        t->failedCode = code;
        if (!code && stat(name, &st) == 0)
            t->fileSize = t->downloadedSize = st.st_size;
        save();
    }
    free(name);
    t->downloadRate = 0;
    t->active = 0;
    pthread_cond_broadcast(&sIdle);
    pthread_mutex_unlock(&sLock);
    return NULL;
}

/* With sLock held. */
static void start(struct task *t)
{
    pthread_t thread;
    t->state = RUNNING;
    t->failedCode = 0;
    if (!t->active) {
        t->active = 1;
        t->stop = 0;
        pthread_create(&thread, NULL, transfer, t);
        pthread_detach(thread);
    }
}

/* With sLock held: asks t's transfer to end and waits for it. */
static void halt(struct task *t)
{
    t->stop = 1;
    while (t->active)
        pthread_cond_wait(&sIdle, &sLock);
}

int de_init(const char *home)
{
    char name[PATH_MAX];
    unsigned long long random = 0;
    FILE *file;
    snprintf(name, sizeof name, "%s/peer_id", home);
    if ((file = fopen(name, "r"))) {
        int read = fscanf(file, "%16s", sPeerId);
        fclose(file);
        if (read == 1)
            return 0;
    }
    if (getrandom(&random, sizeof random, 0) != sizeof random || !(file = fopen(name, "w")))
        return -1;
    snprintf(sPeerId, sizeof sPeerId, "%016llx", random);
    fputs(sPeerId, file);
    return fclose(file) ? -1 : 0;
}

void de_fini(void)
{
    struct task *t;
    pthread_mutex_lock(&sLock);
    for (t = sTasks; t; t = t->next) {
        halt(t);
        if (t->state == RUNNING)
            t->state = PAUSED;
    }
    save();
    while ((t = sTasks)) {
        sTasks = t->next;
        drop(t);
    }
    sPath[0] = 0;
    pthread_mutex_unlock(&sLock);
}

int de_set_download_path(const char *dir)
{
    struct stat st;
    if (stat(dir, &st) || !S_ISDIR(st.st_mode) || access(dir, W_OK))
        return INVALID_PATH;
    pthread_mutex_lock(&sLock);
    snprintf(sPath, sizeof sPath, "%s", dir);
    pthread_mutex_unlock(&sLock);
    return OK;
}

int de_load_tasks(const char *dir)
{
    char name[PATH_MAX + 8], *line = NULL;
    size_t size = 0;
    struct task *t;
    FILE *in;
    snprintf(name, sizeof name, "%s/.tasks", dir);
    if (!(in = fopen(name, "r")))
        return 0;
    pthread_mutex_lock(&sLock);
    while (getline(&line, &size, in) > 0) {
        t = calloc(1, sizeof *t);
        if (sscanf(line, "%lld\t%d\t%lld\t%lld\t%d\t%m[^\t]\t%m[^\n]", &t->id, &t->state,
                   &t->fileSize, &t->downloadedSize, &t->failedCode, &t->url, &t->fileName) != 7
                || find(t->id)) {
            drop(t);
            continue;
        }
        if (t->id >= sNextId)
            sNextId = t->id + 1;
        append(t);
    }
    pthread_mutex_unlock(&sLock);
    free(line);
    fclose(in);
    return 0;
}

int de_set_network_type(int networkType)
{
    sNetworkType = networkType;
    return 0;
}

const char *de_peer_id(void)
{
    return sPeerId;
}

int de_create_task(const char *url, const char *fileName, int autoStart)
{
    struct task *t;
    int rc = OK;
    pthread_mutex_lock(&sLock);
    for (t = sTasks; t && strcmp(t->url, url) && strcmp(t->fileName, fileName); t = t->next)
        ;
    if (!sPath[0] || !fileName[0] || strchr(fileName, '/')) {
        rc = INVALID_PATH;
    } else if (t) {
        rc = TASK_ALREADY_EXIST;
    } else {
        t = calloc(1, sizeof *t);
        t->id = sNextId++;
        t->url = strdup(url);
        t->fileName = strdup(fileName);
        append(t);
        if (autoStart)
            start(t);
        save();
    }
    pthread_mutex_unlock(&sLock);
    return rc;
}

int de_start_task(long long id)
{
    struct task *t;
    int rc = -1;
    pthread_mutex_lock(&sLock);
    if ((t = find(id)) && t->state != SUCCESS) {
        start(t);
        save();
        rc = 0;
    }
    pthread_mutex_unlock(&sLock);
    return rc;
}

void de_stop_task(long long id)
{
    struct task *t;
    pthread_mutex_lock(&sLock);
    if ((t = find(id)) && t->state < SUCCESS) {
        halt(t);
        t->state = PAUSED;
        save();
    }
    pthread_mutex_unlock(&sLock);
}

void de_destroy_task(long long id, int deleteFile)
{
    struct task **link, *t;
    char *name;
    pthread_mutex_lock(&sLock);
    if ((t = find(id))) {
        halt(t);
        for (link = &sTasks; *link != t; link = &(*link)->next)
            ;
        *link = t->next;
        if (deleteFile && (name = task_path(t))) {
            unlink(name);
            free(name);
        }
        drop(t);
        save();
    }
    pthread_mutex_unlock(&sLock);
}

void de_add_server_resource(long long id, const char *url)
{
    struct task *t;
    pthread_mutex_lock(&sLock);
    if ((t = find(id))) {
        t->servers = realloc(t->servers, (t->serverCount + 1) * sizeof *t->servers);
        t->servers[t->serverCount++] = strdup(url);
    }
    pthread_mutex_unlock(&sLock);
}

char *de_tasks_json(void)
{
    char *json = NULL;
    size_t size;
    FILE *out = open_memstream(&json, &size);
    const char *separator = "";
    fputc('[', out);
    pthread_mutex_lock(&sLock);
    for (struct task *t = sTasks; t; t = t->next, separator = ",") {
        fprintf(out, "%s{\"id\":\"%lld\",\"fileSize\":\"%lld\",\"downloadedSize\":\"%lld\","
                "\"state\":%d,\"downloadRate\":%d,\"failedCode\":%d,\"url\":", separator, t->id,
                t->fileSize, t->downloadedSize, t->state, t->downloadRate, t->failedCode);
        put_json_string(out, t->url);
        fputs(",\"fileName\":", out);
        put_json_string(out, t->fileName);
        fputc('}', out);
    }
    pthread_mutex_unlock(&sLock);
    fputc(']', out);
    fclose(out);
    return json;
}

char *de_task_file(long long id)
{
    struct task *t;
    char *name = NULL;
    pthread_mutex_lock(&sLock);
    if ((t = find(id)))
        name = task_path(t);
    pthread_mutex_unlock(&sLock);
    return name;
}

void de_member_set_callback(de_member_callback callback)
{
    sMemberCallback = callback;
}

void de_member_login(const char *userName, const char *password)
{
    long long id = 0;
    pthread_mutex_lock(&sLock);
    if (userName[0]) {
        while (id < sMemberCount && strcmp(sMembers[id], userName))
            id++;
        if (id == sMemberCount) {
            sMembers = realloc(sMembers, (sMemberCount + 1) * sizeof *sMembers);
            sMembers[sMemberCount++] = strdup(userName);
        }
        id++;
    }
    pthread_mutex_unlock(&sLock);
    de_member_login_id(id, password);
}

void de_member_login_id(long long memberId, const char *password)
{
    int error = 0;
    pthread_mutex_lock(&sLock);
    if (memberId < 1 || memberId > sMemberCount)
        error = ERROR_INVALID_USERNAME;
    else if (!password[0])
        error = ERROR_INVALID_PASSWORD;
    else
        sCurrentMember = (int)memberId;
    pthread_mutex_unlock(&sLock);
    if (sMemberCallback)
        sMemberCallback(error ? LOGIN_FAILED : LOGIN_SUCCESS, error);
}

void de_member_logout(void)
{
    pthread_mutex_lock(&sLock);
    sCurrentMember = 0;
    pthread_mutex_unlock(&sLock);
}

char *de_member_info(void)
{
    char *json = NULL;
    size_t size;
    FILE *out;
    pthread_mutex_lock(&sLock);
    if (sCurrentMember && (out = open_memstream(&json, &size))) {
        fprintf(out, "{\"memberId\":%d,\"userName\":", sCurrentMember);
        put_json_string(out, sMembers[sCurrentMember - 1]);
        fputc('}', out);
        fclose(out);
    }
    pthread_mutex_unlock(&sLock);
    return json;
}
