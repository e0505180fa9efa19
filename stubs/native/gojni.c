/*
 * Stand-in for the native tunnel core (libgojni.so) behind garledor.Garledor. It holds the state
 * the app hands it and answers in the JSON shapes the Java side reads, computed from that input.
 * It moves no packets and checks no signatures. Only the natives the app calls are here.
 *
 * A config is text with one server per line ("scheme://..."); lines after "#wpn-reserve" are
 * reserve servers. A stored package (PackageStore state) and an abroad package are JSON objects
 * whose "routes" / "reserve" arrays hold such server strings. A ru-direct list is JSON with
 * "expiresAt" (unix seconds).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int running, ruDirect, abroad, available = 1, mtu, servers, reserve, abroadExits;
static char *abroadPackage, *directDNS;
static jobject protector, logger, resolver;
/* Status polls run on other threads than the setters that replace the kept strings. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static char *dup_str(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static char *dup_bytes(JNIEnv *env, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *d = calloc(n + 1, 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)d);
    return d;
}

static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static void fail(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static int count(const char *s, const char *needle) {
    int n = 0;
    for (const char *p = s; (p = strstr(p, needle)) != NULL; p += strlen(needle)) n++;
    return n;
}

/* Counts "scheme://" lines of a config: servers before "#wpn-reserve", reserve after it. */
static void count_servers(const char *cfg, int *srv, int *res) {
    int inReserve = 0;
    *srv = *res = 0;
    for (const char *line = cfg; *line; ) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t)(end - line) : strlen(line);
        if (len >= 12 && strncmp(line, "#wpn-reserve", 12) == 0) inReserve = 1;
        else if (*line != '#' && memmem(line, len, "://", 3)) (inReserve ? (*res)++ : (*srv)++);
        if (!end) break;
        line = end + 1;
    }
}

/* The text of the JSON array under "key" in json, or "[]" when absent. Caller frees. */
static char *array_of(const char *json, const char *key) {
    char pat[32];
    snprintf(pat, sizeof pat, "\"%s\":[", key);
    const char *p = strstr(json, pat);
    if (!p) return strdup("[]");
    p += strlen(pat) - 1;
    int depth = 0, str = 0;
    for (const char *q = p; *q; q++) {
        if (str) { if (*q == '\\' && q[1]) q++; else if (*q == '"') str = 0; continue; }
        if (*q == '"') str = 1;
        else if (*q == '[') depth++;
        else if (*q == ']' && --depth == 0) return strndup(p, q - p + 1);
    }
    return strdup("[]");
}

static jstring answer(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static void log_line(JNIEnv *env, const char *line) {
    if (!logger) return;
    jclass c = (*env)->FindClass(env, "garledor/Logger");
    jmethodID m = (*env)->GetMethodID(env, c, "log", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, logger, m, answer(env, line));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT void JNICALL Java_garledor_Garledor__1init(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_garledor_Garledor_start(JNIEnv *env, jclass c, jstring config,
        jstring options, jint fd, jobject prot, jobject log) {
    char *cfg = dup_str(env, config), *opt = dup_str(env, options);
    int srv = 0, res = 0;
    if (cfg) count_servers(cfg, &srv, &res);
    if (srv == 0 || fd < 0 || opt == NULL) {
        fail(env, srv == 0 ? "no servers in config" : "bad tunnel or options");
    } else {
        const char *m = strstr(opt, "\"mtu\":");
        mtu = m ? atoi(m + 6) : 1500;
        ruDirect = strstr(opt, "\"ruDirect\":true") != NULL;
        abroad = strstr(opt, "\"abroad\":true") != NULL;
        servers = srv;
        reserve = res;
        running = 1;
        keep(env, &protector, prot);
        keep(env, &logger, log);
        char line[96];
        snprintf(line, sizeof line, "core started: %d servers, %d reserve, mtu %d", srv, res, mtu);
        log_line(env, line);
    }
    free(cfg);
    free(opt);
}

JNIEXPORT void JNICALL Java_garledor_Garledor_stop(JNIEnv *env, jclass c) {
    if (running) log_line(env, "core stopped");
    running = 0;
    keep(env, &protector, NULL);
    keep(env, &logger, NULL);
}

JNIEXPORT jstring JNICALL Java_garledor_Garledor_status(JNIEnv *env, jclass c) {
    char abroadState[64], buf[1024];
    pthread_mutex_lock(&mu);
    if (!running || !abroad) strcpy(abroadState, "{\"state\":\"off\"}");
    else if (abroadExits == 0) strcpy(abroadState, "{\"state\":\"unavailable\",\"reason\":\"exits\"}");
    else strcpy(abroadState, "{\"state\":\"on\"}");
    if (!running) {
        /* No "status" while stopped: the service's poll ends when it finds none. */
        snprintf(buf, sizeof buf, "{\"abroad\":%s}", abroadState);
    } else {
        /* The stand-in always runs its main servers: mode "active" (the screen waits for
         * "active" or "reserve" after a connect). */
        snprintf(buf, sizeof buf,
            "{\"status\":\"%s\",\"mode\":\"%s\",\"servers\":%d,\"reserve\":%d,\"mtu\":%d,"
            "\"ruDirect\":%s,\"directDns\":%s,\"directResolver\":%s,\"abroad\":%s}",
            available ? "connected" : "connecting", "active",
            servers, reserve, mtu, ruDirect ? "true" : "false", directDNS ? directDNS : "[]",
            resolver ? "true" : "false", abroadState);
    }
    pthread_mutex_unlock(&mu);
    return answer(env, buf);
}

JNIEXPORT void JNICALL Java_garledor_Garledor_setNetworkAvailable(JNIEnv *env, jclass c, jboolean a) {
    available = a;
}

JNIEXPORT jstring JNICALL Java_garledor_Garledor_version(JNIEnv *env, jclass c) {
    return answer(env, "0.1-stub libwpn");
}

JNIEXPORT void JNICALL Java_garledor_Garledor_setDirectResolver(JNIEnv *env, jclass c, jobject r) {
    keep(env, &resolver, r);
}

JNIEXPORT void JNICALL Java_garledor_Garledor_setDirectDNS(JNIEnv *env, jclass c, jstring servers) {
    char *s = dup_str(env, servers);
    if (s == NULL || s[0] != '[' || strlen(s) > 300) {
        free(s);
        fail(env, "directDNS: not a JSON array");
        return;
    }
    pthread_mutex_lock(&mu);
    free(directDNS);
    directDNS = s;
    pthread_mutex_unlock(&mu);
}

/* "" clears the package; a JSON object is taken and its "routes" counted as exits. */
JNIEXPORT jstring JNICALL Java_garledor_Garledor_setAbroadPackage(JNIEnv *env, jclass c, jstring pkg) {
    char *p = dup_str(env, pkg);
    size_t n = p ? strlen(p) : 0;
    if (n == 0 || (p[0] == '{' && p[n - 1] == '}')) {
        pthread_mutex_lock(&mu);
        free(abroadPackage);
        abroadPackage = n ? p : NULL;
        char *routes = n ? array_of(p, "routes") : strdup("[]");
        abroadExits = count(routes, "://");
        free(routes);
        pthread_mutex_unlock(&mu);
        if (!n) free(p);
        return answer(env, n ? "{\"status\":\"accepted\"}" : "{\"status\":\"cleared\"}");
    }
    free(p);
    return answer(env, "{\"status\":\"rejected\",\"reason\":\"malformed\"}");
}

JNIEXPORT void JNICALL Java_garledor_Garledor_clearAbroad(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    free(abroadPackage);
    abroadPackage = NULL;
    abroadExits = 0;
    pthread_mutex_unlock(&mu);
}

/* Reads the state through the app's PackageStore; NULL with the Java exception pending on failure. */
static char *read_state(JNIEnv *env, jobject store) {
    jclass c = (*env)->FindClass(env, "garledor/PackageStore");
    jbyteArray a = (*env)->CallObjectMethod(env, store, (*env)->GetMethodID(env, c, "readState", "()[B"));
    return (*env)->ExceptionCheck(env) ? NULL : dup_bytes(env, a);
}

JNIEXPORT jstring JNICALL Java_garledor_Garledor_storedPackage(JNIEnv *env, jclass c, jobject store) {
    char *state = read_state(env, store);
    if (state == NULL) return NULL;
    if (state[0] != '{') {
        free(state);
        return answer(env, "{\"status\":\"none\"}");
    }
    char *routes = array_of(state, "routes"), *res = array_of(state, "reserve");
    const char *e = strstr(state, "\"expiresAt\":");
    int expired = e && atoll(e + 12) <= (long long)time(NULL);
    size_t n = strlen(routes) + strlen(res) + 96;
    char *buf = malloc(n);
    snprintf(buf, n, "{\"status\":\"%s\",\"result\":\"%s\",\"routes\":%s,\"reserve\":%s}",
        expired ? "update" : "fresh", expired ? "expired" : "accepted", routes, res);
    jstring out = answer(env, buf);
    free(buf); free(routes); free(res); free(state);
    return out;
}

/* A non-empty package (JSON with "routes") is written to the store; empty data checks the stored one. */
JNIEXPORT jstring JNICALL Java_garledor_Garledor_checkPackage(JNIEnv *env, jclass c, jbyteArray data,
        jstring anchorA, jstring anchorB, jobject store) {
    char *p = dup_bytes(env, data);
    if (p[0] == '\0') {
        free(p);
        p = read_state(env, store);
        if (p == NULL) return NULL;
        jstring out = answer(env, p[0] == '{' ? "{\"status\":\"accepted\"}" : "{\"status\":\"none\"}");
        free(p);
        return out;
    }
    if (p[0] != '{' || strstr(p, "\"routes\":[") == NULL) {
        free(p);
        return answer(env, "{\"status\":\"rejected\",\"reason\":\"malformed\"}");
    }
    jclass sc = (*env)->FindClass(env, "garledor/PackageStore");
    (*env)->CallVoidMethod(env, store, (*env)->GetMethodID(env, sc, "writeState", "([B)V"), data);
    free(p);
    return (*env)->ExceptionCheck(env) ? NULL : answer(env, "{\"status\":\"accepted\"}");
}

JNIEXPORT jstring JNICALL Java_garledor_Garledor_summary(JNIEnv *env, jclass c, jstring config) {
    char *cfg = dup_str(env, config), buf[64];
    int srv = 0, res = 0;
    if (cfg) count_servers(cfg, &srv, &res);
    free(cfg);
    if (srv == 0) return answer(env, "error: no servers");
    snprintf(buf, sizeof buf, "{\"servers\":%d,\"reserve\":%d}", srv, res);
    return answer(env, buf);
}

/* The new list state, from the list's entry count and the probe hosts, as a JSON string. */
JNIEXPORT jstring JNICALL Java_garledor_Garledor_setRuAbroad(JNIEnv *env, jclass c, jbyteArray list,
        jstring previous, jstring a, jstring b, jstring probe) {
    char *l = dup_bytes(env, list), *hosts = dup_str(env, probe), *h = hosts ? hosts : "";
    int entries = 0;
    char *save;
    for (char *line = strtok_r(l, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) if (*line != '#') entries++;
    size_t n = strlen(h) * 2 + 64;
    char *buf = malloc(n), *o = buf + sprintf(buf, "{\"state\":\"v1;entries=%d;probe=", entries);
    for (; *h; h++) { if (*h == '"' || *h == '\\') *o++ = '\\'; *o++ = *h; }
    strcpy(o, "\"}");
    jstring out = answer(env, buf);
    free(buf); free(l); free(hosts);
    return out;
}

/* A list with a future "expiresAt" is accepted until then; anything else is empty. */
JNIEXPORT jstring JNICALL Java_garledor_Garledor_setRuDirect(JNIEnv *env, jclass c, jbyteArray list,
        jstring base, jstring a, jstring b, jstring source) {
    char *l = dup_bytes(env, list), buf[96];
    const char *e = strstr(l, "\"expiresAt\":");
    long long expires = e ? atoll(e + 12) : 0;
    free(l);
    if (expires <= (long long)time(NULL)) return answer(env, "{\"status\":\"empty\"}");
    snprintf(buf, sizeof buf, "{\"status\":\"accepted\",\"expiresAt\":%lld}", expires);
    return answer(env, buf);
}
