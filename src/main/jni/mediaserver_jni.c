/*
 * JNI layer of DownloadEngine, TaskManager and MemberManager: converts the arguments and hands each
 * call to the download engine.
 */
#include <jni.h>
#include <stdlib.h>

#include "downloadengine.h"

#define ENGINE(name) Java_com_alnolia_mediaserver_downloadengine_DownloadEngine_##name
#define TASKS(name) Java_com_alnolia_mediaserver_download_TaskManager_native_1##name
#define MEMBER(name) Java_com_alnolia_mediaserver_member_MemberManager_##name

static JavaVM *sVm;
static jobject sMemberManager;
static jmethodID sOnMemberNotify;

/* Hands a malloc'd string from the engine to Java as a String, or null. */
static jstring take_string(JNIEnv *env, char *s)
{
    jstring string = s ? (*env)->NewStringUTF(env, s) : NULL;
    free(s);
    return string;
}

#define WITH_UTF(env, string, chars, call) do { \
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL); \
        call; \
        (*env)->ReleaseStringUTFChars(env, string, chars); \
    } while (0)

JNIEXPORT jint JNICALL ENGINE(init)(JNIEnv *env, jclass clazz, jstring dataPath)
{
    jint rc;
    WITH_UTF(env, dataPath, path, rc = de_init(path));
    return rc;
}

JNIEXPORT void JNICALL ENGINE(fini)(JNIEnv *env, jclass clazz)
{
    de_fini();
}

JNIEXPORT jint JNICALL ENGINE(setDownloadPath)(JNIEnv *env, jclass clazz, jstring downloadPath)
{
    jint rc;
    WITH_UTF(env, downloadPath, path, rc = de_set_download_path(path));
    return rc;
}

JNIEXPORT jint JNICALL ENGINE(loadTasks)(JNIEnv *env, jclass clazz, jstring downloadPath)
{
    jint rc;
    WITH_UTF(env, downloadPath, path, rc = de_load_tasks(path));
    return rc;
}

JNIEXPORT jint JNICALL ENGINE(setNetworkType)(JNIEnv *env, jclass clazz, jint networkType)
{
    return de_set_network_type(networkType);
}

JNIEXPORT jstring JNICALL ENGINE(getPeerID)(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, de_peer_id());
}

JNIEXPORT jint JNICALL TASKS(createTask)(JNIEnv *env, jobject self, jstring url, jstring fileName,
        jboolean autoStart)
{
    jint rc;
    WITH_UTF(env, url, u, WITH_UTF(env, fileName, name, rc = de_create_task(u, name, autoStart)));
    return rc;
}

JNIEXPORT jint JNICALL TASKS(startTask)(JNIEnv *env, jobject self, jlong id)
{
    return de_start_task(id);
}

JNIEXPORT void JNICALL TASKS(stopTask)(JNIEnv *env, jobject self, jlong id)
{
    de_stop_task(id);
}

JNIEXPORT void JNICALL TASKS(destroyTask)(JNIEnv *env, jobject self, jlong id, jboolean deleteFile)
{
    de_destroy_task(id, deleteFile);
}

JNIEXPORT void JNICALL TASKS(addServerResource)(JNIEnv *env, jobject self, jlong id,
        jstring serverUrl)
{
    WITH_UTF(env, serverUrl, url, de_add_server_resource(id, url));
}

JNIEXPORT jstring JNICALL TASKS(getTasks)(JNIEnv *env, jobject self)
{
    return take_string(env, de_tasks_json());
}

/* Engine callback: may come on a thread the JVM doesn't know, which is attached for the call. */
static void on_member_notify(int event, int errorCode)
{
    JNIEnv *env;
    int attached = (*sVm)->GetEnv(sVm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED;
    if (attached && (*sVm)->AttachCurrentThread(sVm, (void **)&env, NULL) != JNI_OK)
        return;
    (*env)->CallVoidMethod(env, sMemberManager, sOnMemberNotify, event, errorCode);
    if (attached)
        (*sVm)->DetachCurrentThread(sVm);
}

JNIEXPORT void JNICALL MEMBER(init)(JNIEnv *env, jobject self)
{
    (*env)->GetJavaVM(env, &sVm);
    sMemberManager = (*env)->NewGlobalRef(env, self);
    sOnMemberNotify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
            "onMemberNotify", "(II)V");
    de_member_set_callback(on_member_notify);
}

JNIEXPORT void JNICALL MEMBER(login__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env,
        jobject self, jstring userName, jstring password)
{
    WITH_UTF(env, userName, name, WITH_UTF(env, password, pw, de_member_login(name, pw)));
}

JNIEXPORT void JNICALL MEMBER(login__JLjava_lang_String_2)(JNIEnv *env, jobject self,
        jlong memberId, jstring password)
{
    WITH_UTF(env, password, pw, de_member_login_id(memberId, pw));
}

JNIEXPORT void JNICALL MEMBER(logout)(JNIEnv *env, jobject self)
{
    de_member_logout();
}

JNIEXPORT jstring JNICALL MEMBER(getMemberInfo)(JNIEnv *env, jobject self)
{
    return take_string(env, de_member_info());
}
