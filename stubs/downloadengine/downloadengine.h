/*
 * Stand-in for the outside download engine library (libdownloadengine), which can't be had: the
 * few calls the project's JNI layer makes. Transfers go through libcurl; member sign-in is a plain
 * local stand-in with no server behind it. Strings returned as char * are malloc'd; the caller
 * frees them.
 */
#ifndef DOWNLOADENGINE_H
#define DOWNLOADENGINE_H

typedef void (*de_member_callback)(int event, int errorCode);

int de_init(const char *home);
void de_fini(void);
int de_set_download_path(const char *dir);
int de_load_tasks(const char *dir);
int de_set_network_type(int networkType);
const char *de_peer_id(void);

int de_create_task(const char *url, const char *fileName, int autoStart);
int de_start_task(long long id);
void de_stop_task(long long id);
void de_destroy_task(long long id, int deleteFile);
void de_add_server_resource(long long id, const char *url);
char *de_tasks_json(void);
char *de_task_file(long long id);

void de_member_set_callback(de_member_callback callback);
void de_member_login(const char *userName, const char *password);
void de_member_login_id(long long memberId, const char *password);
void de_member_logout(void);
char *de_member_info(void);

#endif
