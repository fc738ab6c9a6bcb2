/*
 * Stand-in for the native tunnel library libchannel behind com.veltazo.lib.SignalHelper.
 * The tunnel is a UDP session: "H<user id> <user token> <key>" opens it, each packet read from
 * the descriptor goes out as "D<packet>", "K" is the keepalive sent each second, and "D" packets
 * from the server are written to the descriptor. getStat counts the session's UDP bytes.
 * Pings are UDP echo round trips and TCP connect times, in milliseconds.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TIMEOUT_MS 1000

static volatile int running, connecting;
static volatile jint tx, rx;

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* Whole milliseconds, rounded up, so an answer within a millisecond still counts as above 0. */
static jint to_ms(long long us) {
    return (jint) ((us + 999) / 1000);
}

static void add(volatile jint *counter, ssize_t n) {
    if (n > 0) *counter += n;
}

/* A socket that SignalHelper.protectFd keeps out of the tunnel. */
static int open_socket(JNIEnv *env, jobject thiz, int type) {
    int s = socket(AF_INET, type, 0);
    if (s >= 0) {
        jmethodID protect = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "protectFd", "(I)V");
        (*env)->CallVoidMethod(env, thiz, protect, s);
    }
    return s;
}

static struct sockaddr_in address(const char *ip, int port) {
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons(port);
    inet_pton(AF_INET, ip, &sa.sin_addr);
    return sa;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_connect(JNIEnv *env, jobject thiz, jint fd, jint proto,
        jstring ip, jstring key, jint port, jlong userId, jlong userToken) {
    const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *ckey = (*env)->GetStringUTFChars(env, key, NULL);
    struct sockaddr_in sa = address(cip, port);
    char buf[65536];
    int s = open_socket(env, thiz, SOCK_DGRAM);
    tx = rx = 0;
    running = connecting = 1;
    if (s >= 0 && connect(s, (struct sockaddr *) &sa, sizeof sa) == 0) {
        long long keepalive = now_us();
        int idle = 0;
        int n = snprintf(buf, sizeof buf, "H%lld %lld %s", (long long) userId, (long long) userToken, ckey);
        add(&tx, send(s, buf, n, 0));
        while (running) {
            struct pollfd p[2] = {{s, POLLIN, 0}, {fd, POLLIN, 0}};
            poll(p, idle ? 1 : 2, 100);
            if (p[0].revents) {
                ssize_t got = recv(s, buf, sizeof buf, 0);
                if (got > 0) {
                    connecting = 0;
                    add(&rx, got);
                    if (buf[0] == 'D') write(fd, buf + 1, got - 1);
                }
            }
            if (!idle && (p[1].revents & POLLIN)) {
                ssize_t got = read(fd, buf + 1, sizeof buf - 1);
                buf[0] = 'D';
                if (got > 0) add(&tx, send(s, buf, got + 1, 0));
                /* A descriptor at its end (a plain file) is read again at the next keepalive. */
                else idle = 1;
            }
            if (now_us() - keepalive >= 1000000) {
                keepalive = now_us();
                idle = 0;
                add(&tx, send(s, "K", 1, 0));
            }
        }
    }
    if (s >= 0) close(s);
    connecting = 0;
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    (*env)->ReleaseStringUTFChars(env, key, ckey);
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_disconnect(JNIEnv *env, jobject thiz) {
    running = 0;
}

JNIEXPORT jboolean JNICALL Java_com_veltazo_lib_SignalHelper_isConnecting(JNIEnv *env, jobject thiz) {
    return connecting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_com_veltazo_lib_SignalHelper_getStat(JNIEnv *env, jobject thiz) {
    jint stat[2] = {tx, rx};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, stat);
    return result;
}

/* Microseconds until the echo of one datagram, or -1. */
static long long udp_rtt(JNIEnv *env, jobject thiz, const char *ip, const char *key, int port) {
    struct sockaddr_in sa = address(ip, port);
    struct pollfd p;
    char buf[512];
    long long start = now_us(), rtt = -1;
    int s = open_socket(env, thiz, SOCK_DGRAM);
    if (s < 0) return -1;
    p.fd = s;
    p.events = POLLIN;
    snprintf(buf, sizeof buf, "P%s", key);
    if (connect(s, (struct sockaddr *) &sa, sizeof sa) == 0 && send(s, buf, strlen(buf), 0) > 0
            && poll(&p, 1, TIMEOUT_MS) > 0 && recv(s, buf, sizeof buf, 0) > 0) {
        rtt = now_us() - start;
    }
    close(s);
    return rtt;
}

/* Microseconds until a TCP connection is accepted, or -1. */
static long long tcp_rtt(JNIEnv *env, jobject thiz, const char *ip, int port) {
    struct sockaddr_in sa = address(ip, port);
    struct pollfd p;
    int error = -1;
    socklen_t len = sizeof error;
    long long start = now_us(), rtt = -1;
    int s = open_socket(env, thiz, SOCK_STREAM);
    if (s < 0) return -1;
    p.fd = s;
    p.events = POLLOUT;
    fcntl(s, F_SETFL, O_NONBLOCK);
    connect(s, (struct sockaddr *) &sa, sizeof sa);
    if (poll(&p, 1, TIMEOUT_MS) > 0 && getsockopt(s, SOL_SOCKET, SO_ERROR, &error, &len) == 0 && error == 0) {
        rtt = now_us() - start;
    }
    close(s);
    return rtt;
}

/* Slots are ip-major, each ip's udp ports before its tcp ports, as SignalHelper.testPing reads. */
JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_sendPing(JNIEnv *env, jobject thiz, jint pingCount,
        jobjectArray ipUrls, jobjectArray keys, jintArray udpPorts, jintArray tcpPorts, jintArray outPings,
        jintArray outLosts) {
    int ips = (*env)->GetArrayLength(env, ipUrls);
    int udps = (*env)->GetArrayLength(env, udpPorts);
    int tcps = (*env)->GetArrayLength(env, tcpPorts);
    jint *udp = (*env)->GetIntArrayElements(env, udpPorts, NULL);
    jint *tcp = (*env)->GetIntArrayElements(env, tcpPorts, NULL);
    jint *pings = (*env)->GetIntArrayElements(env, outPings, NULL);
    jint *losts = (*env)->GetIntArrayElements(env, outLosts, NULL);
    int i, j, k, slot = 0;
    for (i = 0; i < ips; i++) {
        jstring jip = (jstring) (*env)->GetObjectArrayElement(env, ipUrls, i);
        jstring jkey = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
        const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : "";
        for (j = 0; j < udps + tcps; j++, slot++) {
            long long total = 0;
            int answered = 0;
            for (k = 0; k < pingCount; k++) {
                long long rtt = j < udps ? udp_rtt(env, thiz, ip, key, udp[j]) : tcp_rtt(env, thiz, ip, tcp[j - udps]);
                if (rtt >= 0) {
                    total += rtt;
                    answered++;
                }
            }
            pings[slot] = answered ? to_ms(total / answered) : -1;
            losts[slot] = pingCount > 0 ? (pingCount - answered) * 100 / pingCount : 100;
        }
        (*env)->ReleaseStringUTFChars(env, jip, ip);
        if (jkey) (*env)->ReleaseStringUTFChars(env, jkey, key);
    }
    (*env)->ReleaseIntArrayElements(env, udpPorts, udp, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, tcpPorts, tcp, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outPings, pings, 0);
    (*env)->ReleaseIntArrayElements(env, outLosts, losts, 0);
}

/* One datagram to each port from portStart up to portEnd (exclusive); a port's result is its
 * echo time in ms, or -1 when nothing came back within the timeout. */
JNIEXPORT jintArray JNICALL Java_com_veltazo_lib_SignalHelper_checkUdpPorts(JNIEnv *env, jobject thiz, jstring ip,
        jint portStart, jint portEnd) {
    int count = portEnd > portStart ? portEnd - portStart : 0;
    jint result[count > 0 ? count : 1];
    const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
    int s = open_socket(env, thiz, SOCK_DGRAM);
    int i, left = count;
    long long start = now_us(), deadline;
    for (i = 0; i < count; i++) {
        struct sockaddr_in sa = address(cip, portStart + i);
        result[i] = -1;
        sendto(s, "S", 1, 0, (struct sockaddr *) &sa, sizeof sa);
    }
    deadline = now_us() + TIMEOUT_MS * 1000LL;
    while (left > 0 && now_us() < deadline) {
        struct pollfd p = {s, POLLIN, 0};
        struct sockaddr_in from;
        socklen_t len = sizeof from;
        char buf[512];
        if (poll(&p, 1, (int) ((deadline - now_us()) / 1000) + 1) <= 0) break;
        if (recvfrom(s, buf, sizeof buf, 0, (struct sockaddr *) &from, &len) > 0) {
            i = ntohs(from.sin_port) - portStart;
            if (from.sin_addr.s_addr == address(cip, 0).sin_addr.s_addr && i >= 0 && i < count && result[i] < 0) {
                result[i] = to_ms(now_us() - start);
                left--;
            }
        }
    }
    if (s >= 0) close(s);
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, result);
    return array;
}
