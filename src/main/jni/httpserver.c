/*
 * MediaServer's natives: the HTTP media server. It listens on 127.0.0.1 and answers GET, with byte
 * ranges, for files under the storage root by their absolute path, and for download tasks' files
 * as /.movies/<id>/<fileName>.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/sendfile.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include "downloadengine.h"

#define SERVER(name) Java_com_alnolia_mediaserver_MediaServer_##name
#define END_HEADERS "Content-Length: 0\r\nConnection: close\r\n\r\n"

static int sListenFd = -1;
static volatile int sRunning;
static int sPort;
static char sRoot[PATH_MAX];

static void decode(char *s)
{
    char *out = s;
    unsigned int c;
    for (; *s; s++, out++) {
        if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1) {
            *out = (char)c;
            s += 2;
        } else {
            *out = *s;
        }
    }
    *out = 0;
}

/* The file a request path names, malloc'd, or NULL when there is none to serve. */
static char *resolve(const char *path)
{
    char *file, *root;
    long long id;
    size_t length = 0;
    int offset = 0;
    if (sscanf(path, "/.movies/%lld/%n", &id, &offset) == 1 && offset) {
        file = de_task_file(id);
        if (file && strcmp(strrchr(file, '/') + 1, path + offset)) {
            free(file);
            file = NULL;
        }
        return file;
    }
    file = realpath(path, NULL);
    root = realpath(sRoot, NULL);
    if (root)
        length = strlen(root);
    if (file && (!root || strncmp(file, root, length) || file[length] != '/')) {
        free(file);
        file = NULL;
    }
    free(root);
    return file;
}

static void send_file(int fd, int in, long long size, const char *range)
{
    long long first = 0, last = -1, count;
    off_t offset;
    ssize_t sent;
    int ranged = range && sscanf(range, "%lld-%lld", &first, &last) >= 1;
    if (ranged && first >= size) {
        dprintf(fd, "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */%lld\r\n"
                END_HEADERS, size);
        return;
    }
    if (last < 0 || last >= size)
        last = size - 1;
    count = last - first + 1;
    dprintf(fd, "HTTP/1.1 %s\r\nAccept-Ranges: bytes\r\nContent-Length: %lld\r\n",
            ranged ? "206 Partial Content" : "200 OK", count);
    if (ranged)
        dprintf(fd, "Content-Range: bytes %lld-%lld/%lld\r\n", first, last, size);
    dprintf(fd, "Connection: close\r\n\r\n");
    for (offset = first; count > 0 && (sent = sendfile(fd, in, &offset, count)) > 0; count -= sent)
        ;
}

static void *serve(void *arg)
{
    int fd = (int)(long)arg, in = -1;
    char request[8192], *range, *file = NULL;
    size_t length = 0;
    ssize_t n;
    struct stat st;
    while (length < sizeof request - 1
            && (n = read(fd, request + length, sizeof request - 1 - length)) > 0) {
        length += n;
        request[length] = 0;
        if (strstr(request, "\r\n\r\n"))
            break;
    }
    request[length] = 0;
    range = strcasestr(request, "\r\nRange: bytes=");
    if (strncmp(request, "GET ", 4)) {
        dprintf(fd, "HTTP/1.1 405 Method Not Allowed\r\nAllow: GET\r\n" END_HEADERS);
    } else {
        request[4 + strcspn(request + 4, " \r\n")] = 0;
        decode(request + 4);
        if (!(file = resolve(request + 4)) || (in = open(file, O_RDONLY)) < 0
                || fstat(in, &st) || !S_ISREG(st.st_mode))
            dprintf(fd, "HTTP/1.1 404 Not Found\r\n" END_HEADERS);
        else
            send_file(fd, in, st.st_size, range ? range + 15 : NULL);
    }
    if (in >= 0)
        close(in);
    free(file);
    close(fd);
    return NULL;
}

static int listen_on(int port)
{
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons(port),
                                   .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    if (bind(fd, (struct sockaddr *)&address, sizeof address) || listen(fd, 16)) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL SERVER(init)(JNIEnv *env, jclass clazz, jint port, jstring rootFolder)
{
    struct sockaddr_in address;
    socklen_t length = sizeof address;
    const char *root = (*env)->GetStringUTFChars(env, rootFolder, NULL);
    snprintf(sRoot, sizeof sRoot, "%s", root);
    (*env)->ReleaseStringUTFChars(env, rootFolder, root);
    /* The given port when it is free, else one the system picks. */
    if ((sListenFd = listen_on(port)) < 0 && (sListenFd = listen_on(0)) < 0)
        return -1;
    getsockname(sListenFd, (struct sockaddr *)&address, &length);
    sPort = ntohs(address.sin_port);
    sRunning = 1;
    return 0;
}

JNIEXPORT void JNICALL SERVER(run)(JNIEnv *env, jclass clazz)
{
    pthread_t thread;
    int fd;
    while (sRunning) {
        if ((fd = accept(sListenFd, NULL, NULL)) >= 0
                && pthread_create(&thread, NULL, serve, (void *)(long)fd) == 0)
            pthread_detach(thread);
    }
}

JNIEXPORT void JNICALL SERVER(fini)(JNIEnv *env, jclass clazz)
{
    sRunning = 0;
    sPort = 0;
    /* Wakes the loop's accept, so run returns. */
    shutdown(sListenFd, SHUT_RDWR);
    close(sListenFd);
    sListenFd = -1;
}

JNIEXPORT jint JNICALL SERVER(getHttpListenPort)(JNIEnv *env, jclass clazz)
{
    return sPort;
}
