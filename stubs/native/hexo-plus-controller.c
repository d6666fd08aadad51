/*
 * Stand-in for the native flight controller library "hexo-plus-controller", which cannot be had
 * here. It defines every native method of the app's Java classes, keeps what Java publishes,
 * talks to the drone stand-in through IoManagerInterface.Read/Write and calls UiReceiver back
 * with the signatures of its Java methods. Main.runNative() is its 100 ms tick.
 *
 * Line protocol with the drone (ASCII, one line each, '\n' ended):
 *   drone -> phone
 *     T <fw_major> <fw_minor> <params_version> <battery_%> <battery_mV> <hdop*100> <vdop*100>
 *       <status> <fs_gcs>   telemetry every 100 ms outside the bootloader; status 0 = ok,
 *                           1 = sensor fault, 2 = not level, 3 = attitude fault, 4 = compass
 *                           fault, 5 = barometer fault, 6 = outside its geofence, 7 = flown by
 *                           the pilot's radio control; a negative version is unknown
 *     SYNC                  bootloader ready, or all image data received
 *     ERASED                flash erased
 *     ACK                   image chunk stored
 *     CRC <crc32>           CRC-32 (decimal) of the image received
 *     PARAMS_OK <count>     parameters stored, with their count
 *   phone -> drone
 *     INIT                  link initialisation: the drone starts its telemetry
 *     MODE <0|1>            1 while flying (the drone drains its battery), 0 on the ground
 *     BOOTLOADER            enter the bootloader (telemetry stops), answered SYNC
 *     ERASE                 answered ERASED
 *     DATA <hex>            image chunk, answered ACK
 *     DATA_END              answered SYNC
 *     CRC?                  answered CRC <crc32>
 *     BOOT                  leave the bootloader running the image ("HEXOFW <major> <minor>" header)
 *     PARAMS_BEGIN, PARAM <name> <value>..., PARAMS_END   answered PARAMS_OK <count>
 *
 * Thresholds and timings (ticks of 100 ms):
 *   preflight checks, sent every 10 ticks while getting ready to fly: phone Bluetooth on, drone
 *   telemetry younger than 10 ticks, phone GPS provider on, phone Wi-Fi off, firmware up to date;
 *   drone battery >= 30 %, phone battery >= 20 %, drone status 0 (sensors) and not 2 (level);
 *   barometer unused or a pressure received, drone hdop <= 2.00, phone accuracy <= 10 m.
 *   take-off 20, magnetometer calibration 20, go to start 20, movement 100, come to me 30,
 *   landing 20 ticks; after a kill nothing moves any more. The checks go on while the drone is
 *   on the ground. Telemetry lost while flying: GCS after 10 ticks, GCS_LONG after 300 (30 s);
 *   the drone then does what its FS GCS value says: 0 hovers (STOPPED), 1 lands, 2 flies back
 *   to its take-off point (COME_TO_ME, then COME_TO_ME_PAUSED).
 *   Drone battery: alert under 20 %, failsafe landing under 10 %; phone battery failsafe under
 *   10 %. Drone GPS bad over hdop 2.50, accurate up to 2.00; phone GPS warning over 20 m.
 *   Failsafes while flying: drone GPS bad for 30 ticks, compass and barometer faults land the
 *   drone (DRONE_GPS, DRONE_COMPASS, DRONE_BAROMETER); an attitude fault stops its motors
 *   (DRONE_ATTITUDE), nothing moves after it; the geofence (GEOFENCE) and a phone GPS off or
 *   over 50 m for 30 ticks (PHONE_GPS) stop its movement (STOPPED), and their end, like the link
 *   back after GCS_LONG, is CLEARED_PENDING_ACTION; the link back after GCS is
 *   CLEARED_PENDING_ACK. Status 7 is the state RC while it lasts, then STOPPED.
 *   Firmware consistency: a negative version is INTERNAL_ERROR, drone parameters newer than the
 *   app's UPDATE_PARAMETERS_MANUALLY, a newer drone firmware APPLICATION_OUTDATED.
 *   Link waits in the uploader time out after 50 calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { GETTING_READY_TO_FLY, LANDED_AND_READY, TAKING_OFF, MAGNETO_CALIBRATION,
       TEMPO_BEFORE_GO_TO_START, GOING_TO_START_POSITION, IN_START_POSITION, PLAYING_MOVEMENT,
       PAUSED, STOPPED, COME_TO_ME, COME_TO_ME_PAUSED, LANDING, LANDED, RC };
enum { E_OK, E_DRONE_KILLED, E_DRONE_BATTERY, E_DRONE_GPS, E_DRONE_ATTITUDE, E_GCS, E_GCS_LONG,
       E_GEOFENCE, E_PHONE_GPS, E_PHONE_BATTERY, E_DRONE_COMPASS, E_DRONE_BAROMETER,
       E_CLEARED_PENDING_ACTION, E_CLEARED_PENDING_ACK };
enum { C_UP_TO_DATE, C_INTERNAL_ERROR, C_FIRMWARE_OUTDATED, C_PARAMETERS_OUTDATED,
       C_UPDATE_PARAMETERS_MANUALLY, C_APPLICATION_OUTDATED };
enum { U_IDLE, U_UPLOAD_REQUESTED, U_REQUEST_FIRST_SYNC, U_WAIT_FOR_FIRST_SYNC, U_ERASE,
       U_WAIT_FOR_ERASE_SYNC, U_SEND_DATA, U_WAIT_FOR_LAST_DATA_SYNC, U_REQUEST_CRC, U_CHECK_CRC,
       U_SEND_CRC_OK, U_SUCCESS, U_FAILURE };
enum { P_IDLE, P_START_SENDING, P_SENDING, P_VERIFYING, P_SUCCESS, P_FAILURE };

#define CHUNK 64
#define TIMEOUT 50

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject receiver, io;

/* What Java publishes. */
static int phone_battery = -1, phone_wifi = -1, phone_bluetooth = -1, phone_gps = -1;
static int have_location;
static double latitude, longitude, altitude, accuracy;
static float heading, rotation[4], acceleration[3], linear_acceleration[3];
static double pressure;
static int altitude_variation, have_pressure;
static int app_fw_major = -1, app_fw_minor, app_params;
static char movement[128];
static double orientation;
static int has_orientation;

/* What the drone reports. */
static int have_telemetry, fw_major, fw_minor, params, battery, battery_mv, hdop, vdop, status,
           fs_gcs;
static long last_telemetry_tick = -1000;
static char line[512];
static int line_len;

/* Controller state. */
static long tick, state_tick;
static int state = GETTING_READY_TO_FLY, emergency = E_OK, init_pending, initialised;
static int reported_fw_major = -1, reported_fw_minor = -1, reported_params = -1;
static int consistency = C_INTERNAL_ERROR, low_alert, gps_bad, phone_gps_warn;
static long drone_gps_bad_ticks, phone_gps_bad_ticks;
static unsigned char *image;
static int image_len, image_sent, up_state = U_IDLE, up_wait;
static char *param_text, **param_lines;
static int param_count, param_sent, param_state = P_IDLE, param_wait;

/* ---- Java helpers ---- */

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    if (!receiver) return;
    jclass cls = (*env)->GetObjectClass(env, receiver);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, receiver, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static jobjectArray strings(JNIEnv *env, const char **items, int n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return array;
}

static void send_line(JNIEnv *env, const char *text) {
    if (!io) return;
    int n = (int) strlen(text);
    jbyteArray buffer = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) text);
    jclass cls = (*env)->GetObjectClass(env, io);
    (*env)->CallIntMethod(env, io, (*env)->GetMethodID(env, cls, "Write", "([BI)I"), buffer, n);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, buffer);
}

/* Reads one byte at a time until a whole line is in `line`; returns 1 then. */
static int read_line(JNIEnv *env) {
    if (!io) return 0;
    jclass cls = (*env)->GetObjectClass(env, io);
    jmethodID read = (*env)->GetMethodID(env, cls, "Read", "([BI)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 1);
    int complete = 0;
    while (!complete && (*env)->CallIntMethod(env, io, read, buffer, 1) > 0) {
        jbyte c;
        (*env)->GetByteArrayRegion(env, buffer, 0, 1, &c);
        if (c == '\n') {
            line[line_len] = 0;
            line_len = 0;
            complete = 1;
        } else if (line_len < (int) sizeof(line) - 1) {
            line[line_len++] = (char) c;
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    (*env)->DeleteLocalRef(env, cls);
    return complete;
}

static unsigned crc32(const unsigned char *data, int n) {
    unsigned crc = 0xFFFFFFFFu;
    for (int i = 0; i < n; i++) {
        crc ^= data[i];
        for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return ~crc;
}

/* ---- Controller logic ---- */

static int airborne(void) { return (state >= TAKING_OFF && state <= LANDING) || state == RC; }

static void set_state(JNIEnv *env, int s) {
    if (s == TAKING_OFF) send_line(env, "MODE 1\n");
    if (s == LANDED) send_line(env, "MODE 0\n");
    state = s;
    state_tick = tick;
    call(env, "setState", "(I)V", s);
}

static void set_emergency(JNIEnv *env, int e) {
    emergency = e;
    call(env, "setEmergencyState", "(I)V", e);
}

/* Stops the movement: the drone waits where it is for the user's choice. */
static void failsafe_stop(JNIEnv *env, int cause) {
    set_emergency(env, cause);
    if (state != RC) set_state(env, STOPPED);
}

static void failsafe_landing(JNIEnv *env, int cause) {
    set_emergency(env, cause);
    call(env, "failsafeLandingCause", "(I)V", cause);
    set_state(env, LANDING);
}

static int compute_consistency(void) {
    if (app_fw_major < 0 || !have_telemetry || fw_major < 0 || fw_minor < 0 || params < 0) return C_INTERNAL_ERROR;
    int drone_fw = fw_major * 1000 + fw_minor, app_fw = app_fw_major * 1000 + app_fw_minor;
    if (drone_fw < app_fw) return C_FIRMWARE_OUTDATED;
    if (drone_fw > app_fw) return C_APPLICATION_OUTDATED;
    if (params > app_params) return C_UPDATE_PARAMETERS_MANUALLY;
    if (params < app_params) return C_PARAMETERS_OUTDATED;
    return C_UP_TO_DATE;
}

static void report_versions(JNIEnv *env) {
    reported_fw_major = fw_major;
    reported_fw_minor = fw_minor;
    reported_params = params;
    consistency = compute_consistency();
    call(env, "firmwareConsistencyStatus", "(I)V", consistency);
}

static void on_telemetry(JNIEnv *env) {
    int v[10];
    if (sscanf(line, "T %d %d %d %d %d %d %d %d %d", &v[0], &v[1], &v[2], &v[3], &v[4], &v[5],
               &v[6], &v[7], &v[8]) != 9) return;
    fw_major = v[0]; fw_minor = v[1]; params = v[2]; battery = v[3]; battery_mv = v[4];
    hdop = v[5]; vdop = v[6]; status = v[7]; fs_gcs = v[8];
    have_telemetry = 1;
    if (emergency == E_GCS || emergency == E_GCS_LONG)
        set_emergency(env, emergency == E_GCS_LONG && airborne() && state != LANDING
                           ? E_CLEARED_PENDING_ACTION : E_CLEARED_PENDING_ACK);
    last_telemetry_tick = tick;
    if (init_pending) {
        init_pending = 0;
        initialised = 1;
        report_versions(env);
        const char *options[] = {"Hover", "Land", "Return to launch"}, *values[] = {"0", "1", "2"};
        jobjectArray o = strings(env, options, 3), w = strings(env, values, 3);
        call(env, "failsafeGcsParameterValue", "(I[Ljava/lang/String;[Ljava/lang/String;)V", fs_gcs, o, w);
    } else if (initialised && (fw_major != reported_fw_major || fw_minor != reported_fw_minor
                               || params != reported_params)) {
        report_versions(env);
    }
    if (battery < 20 && !low_alert) {
        low_alert = 1;
        call(env, "droneBatteryAlert", "(Z)V", JNI_TRUE);
    }
    if (hdop > 250 && !gps_bad) {
        gps_bad = 1;
        call(env, "droneBadGpsQuality", "(ZZ)V", JNI_TRUE, JNI_FALSE);
    } else if (hdop <= 250 && gps_bad) {
        gps_bad = 0;
        call(env, "droneBadGpsQuality", "(ZZ)V", JNI_FALSE, JNI_TRUE);
    }
}

static void on_parameters_answer(JNIEnv *env) {
    int count;
    if (param_state == P_VERIFYING && sscanf(line, "PARAMS_OK %d", &count) == 1) {
        param_state = count == param_count ? P_SUCCESS : P_FAILURE;
        call(env, "parametersUpdateNotification", "(ID)V", param_state, 100.0);
    }
}

static void add_check(const char **items, int *n, char *texts, const char *name, int ok,
                      const char *details, int *group_ok) {
    char *debug = texts + *n * 64;
    snprintf(debug, 64, "%s", details);
    items[(*n)++] = name;
    items[(*n)++] = ok ? "true" : "false";
    items[(*n)++] = debug;
    items[(*n)++] = debug;
    *group_ok = *group_ok && ok;
}

/* Builds the array PreflightChecks parses; returns whether every check passed. */
static int send_preflight_checks(JNIEnv *env) {
    const char *items[80];
    char texts[80 * 64], d[64];
    int n = 0, groups[3] = {1, 1, 1};
    int fresh = tick - last_telemetry_tick < 10;
    items[n++] = "[checks]";
    int overall_index = n++;

    items[n++] = "[communication]";
    int comm_index = n++;
    add_check(items, &n, texts, "phone_bluetooth_connection_check", phone_bluetooth == 1,
              phone_bluetooth == 1 ? "on" : "off", &groups[0]);
    add_check(items, &n, texts, "drone_communication", fresh, fresh ? "connected" : "no telemetry", &groups[0]);
    add_check(items, &n, texts, "phone_gps_connection_check", phone_gps == 1, phone_gps == 1 ? "on" : "off", &groups[0]);
    add_check(items, &n, texts, "phone_wifi_connection_check", phone_wifi == 0,
              phone_wifi == 0 ? "off" : "on, turn it off", &groups[0]);
    add_check(items, &n, texts, "firmware_consistency_check", initialised && consistency == C_UP_TO_DATE,
              initialised && consistency == C_UP_TO_DATE ? "up to date" : "update needed", &groups[0]);
    items[n++] = "[/communication]";

    items[n++] = "[hardware]";
    int hard_index = n++;
    snprintf(d, sizeof d, "%d%%", battery);
    add_check(items, &n, texts, "drone_battery_check", have_telemetry && battery >= 30, have_telemetry ? d : "no telemetry", &groups[1]);
    snprintf(d, sizeof d, "%d%%", phone_battery);
    add_check(items, &n, texts, "phone_battery_check", phone_battery >= 20, phone_battery >= 0 ? d : "unknown", &groups[1]);
    add_check(items, &n, texts, "drone_status_check", have_telemetry && status != 1,
              !have_telemetry ? "no telemetry" : status != 1 ? "ok" : "sensor fault", &groups[1]);
    add_check(items, &n, texts, "drone_attitude_check", have_telemetry && status != 2,
              !have_telemetry ? "no telemetry" : status != 2 ? "level" : "not level", &groups[1]);
    items[n++] = "[/hardware]";

    items[n++] = "[position]";
    int pos_index = n++;
    snprintf(d, sizeof d, "%.1f hPa", pressure);
    add_check(items, &n, texts, "phone_barometer_check", !altitude_variation || have_pressure,
              !altitude_variation ? "not used" : have_pressure ? d : "no pressure", &groups[2]);
    snprintf(d, sizeof d, "hdop %.2f", hdop / 100.0);
    add_check(items, &n, texts, "drone_gps_precision", have_telemetry && hdop <= 200, have_telemetry ? d : "no telemetry", &groups[2]);
    snprintf(d, sizeof d, "%.0f m", accuracy);
    add_check(items, &n, texts, "phone_gps_precision_check", have_location && accuracy <= 10,
              have_location ? d : "no location", &groups[2]);
    items[n++] = "[/position]";

    int all = groups[0] && groups[1] && groups[2];
    items[overall_index] = all ? "true" : "false";
    items[comm_index] = groups[0] ? "true" : "false";
    items[hard_index] = groups[1] ? "true" : "false";
    items[pos_index] = groups[2] ? "true" : "false";
    jobjectArray array = strings(env, items, n);
    call(env, "preflightChecksResult", "([Ljava/lang/String;)V", array);
    (*env)->DeleteLocalRef(env, array);
    return all;
}

static void run_parameters(JNIEnv *env) {
    char out[256];
    if (param_state == P_START_SENDING) {
        send_line(env, "PARAMS_BEGIN\n");
        param_state = P_SENDING;
    } else if (param_state == P_SENDING) {
        for (int k = 0; k < 2 && param_sent < param_count; k++, param_sent++) {
            snprintf(out, sizeof out, "PARAM %s\n", param_lines[param_sent]);
            send_line(env, out);
        }
        call(env, "parametersUpdateNotification", "(ID)V", P_SENDING, param_sent * 100.0 / param_count);
        if (param_sent == param_count) {
            send_line(env, "PARAMS_END\n");
            param_state = P_VERIFYING;
            param_wait = 0;
            call(env, "parametersUpdateNotification", "(ID)V", P_VERIFYING, 100.0);
        }
    } else if (param_state == P_VERIFYING && ++param_wait > TIMEOUT) {
        param_state = P_FAILURE;
        call(env, "parametersUpdateNotification", "(ID)V", P_FAILURE, 0.0);
    }
}

/* The failsafes and the pilot's radio control while flying (see the top). */
static void run_failsafes(JNIEnv *env) {
    long silent = tick - last_telemetry_tick;
    drone_gps_bad_ticks = have_telemetry && hdop > 250 ? drone_gps_bad_ticks + 1 : 0;
    phone_gps_bad_ticks = phone_gps == 0 || (have_location && accuracy > 50) ? phone_gps_bad_ticks + 1 : 0;
    if (!airborne()) return;
    if (status == 7 && state != RC) set_state(env, RC);
    else if (status != 7 && state == RC) set_state(env, STOPPED);
    if (emergency == E_GCS && silent > 300) {
        set_emergency(env, E_GCS_LONG);
        if (fs_gcs == 1) {
            call(env, "failsafeLandingCause", "(I)V", E_GCS_LONG);
            set_state(env, LANDING);
        } else if (state != RC) {
            set_state(env, fs_gcs == 2 ? COME_TO_ME : STOPPED);
        }
    } else if (emergency == E_OK && silent > 10) {
        set_emergency(env, E_GCS);
    } else if ((emergency == E_GEOFENCE && status != 6) || (emergency == E_PHONE_GPS && !phone_gps_bad_ticks)) {
        set_emergency(env, E_CLEARED_PENDING_ACTION);
    } else if (emergency != E_OK || state == LANDING) {
        return;
    } else if (status == 3) {
        send_line(env, "MODE 0\n");
        set_emergency(env, E_DRONE_ATTITUDE);
    } else if (status == 4) {
        failsafe_landing(env, E_DRONE_COMPASS);
    } else if (status == 5) {
        failsafe_landing(env, E_DRONE_BAROMETER);
    } else if (status == 6) {
        failsafe_stop(env, E_GEOFENCE);
    } else if (drone_gps_bad_ticks > 30) {
        failsafe_landing(env, E_DRONE_GPS);
    } else if (phone_gps_bad_ticks > 30) {
        failsafe_stop(env, E_PHONE_GPS);
    } else if (battery < 10) {
        failsafe_landing(env, E_DRONE_BATTERY);
    } else if (phone_battery >= 0 && phone_battery < 10) {
        failsafe_landing(env, E_PHONE_BATTERY);
    }
}

static void run_flight(JNIEnv *env) {
    long in_state = tick - state_tick;
    if (emergency == E_DRONE_KILLED || emergency == E_DRONE_ATTITUDE) return;
    if ((state == GETTING_READY_TO_FLY || state == LANDED_AND_READY) && tick % 10 == 0) {
        if (send_preflight_checks(env) && state == GETTING_READY_TO_FLY) set_state(env, LANDED_AND_READY);
    } else if (state == TAKING_OFF && in_state >= 20) {
        call(env, "takeOffFinished", "()V");
        set_state(env, TEMPO_BEFORE_GO_TO_START);
    } else if (state == MAGNETO_CALIBRATION && in_state >= 20) {
        call(env, "magnetometerCalibrationSuccess", "()V");
        set_state(env, TEMPO_BEFORE_GO_TO_START);
    } else if (state == GOING_TO_START_POSITION && in_state >= 20)
        set_state(env, IN_START_POSITION);
    else if (state == PLAYING_MOVEMENT && in_state >= 100)
        set_state(env, STOPPED);
    else if (state == COME_TO_ME && in_state >= 30)
        set_state(env, COME_TO_ME_PAUSED);
    else if (state == LANDING && in_state >= 20)
        set_state(env, LANDED);

    run_failsafes(env);

    if (tick % 10 == 0) {
        if (have_telemetry) {
            call(env, "droneGpsAccuracy", "(ZII)V", hdop <= 200, hdop, vdop);
            call(env, "batteryStatus", "(II)V", battery, battery_mv);
        }
        if (have_location) call(env, "phoneGpsAccuracy", "(I)V", (int) accuracy);
    }
}

/* ---- JNI: link and tick ---- */

#define JNI(cls, name) JNIEXPORT void JNICALL Java_com_bralelix_hpc_##cls##_##name

JNI(link_UiReceiver, register)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (receiver) (*env)->DeleteGlobalRef(env, receiver);
    receiver = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&lock);
}

JNI(link_Factory, setIoManager)(JNIEnv *env, jobject self, jobject manager) {
    pthread_mutex_lock(&lock);
    if (io) (*env)->DeleteGlobalRef(env, io);
    io = (*env)->NewGlobalRef(env, manager);
    pthread_mutex_unlock(&lock);
}

JNI(link_Factory, requestPhoneDroneInitialization)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    init_pending = 1;
    send_line(env, "INIT\n");
    pthread_mutex_unlock(&lock);
}

JNI(tasks_Main, runNative)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    tick++;
    while (read_line(env)) {
        if (line[0] == 'T') on_telemetry(env);
        else on_parameters_answer(env);
    }
    run_parameters(env);
    run_flight(env);
    pthread_mutex_unlock(&lock);
}

JNI(tasks_Main, stopNative)(JNIEnv *env, jobject self) {
}

/* ---- JNI: buttons ---- */

static void upload_state(JNIEnv *env, int s, int progress) {
    up_state = s;
    up_wait = 0;
    call(env, "firmwareUpdateNotification", "(II)V", s, progress);
}

static void press(JNIEnv *env, char button) {
    pthread_mutex_lock(&lock);
    switch (button) {
    case 'T':
        if (state == LANDED_AND_READY) set_state(env, TAKING_OFF);
        break;
    case 'L':
        if (airborne() && state != LANDING) set_state(env, LANDING);
        break;
    case 'S':
        if (state == TEMPO_BEFORE_GO_TO_START || state == STOPPED) set_state(env, GOING_TO_START_POSITION);
        else if (state == IN_START_POSITION || state == PAUSED) set_state(env, PLAYING_MOVEMENT);
        else if (state == COME_TO_ME_PAUSED) set_state(env, COME_TO_ME);
        break;
    case 'P':
        if (state == COME_TO_ME) set_state(env, COME_TO_ME_PAUSED);
        else if (state >= GOING_TO_START_POSITION && state <= PLAYING_MOVEMENT) set_state(env, PAUSED);
        else if (state == LANDING) set_state(env, PAUSED);
        break;
    case 'X':
        if (state == IN_START_POSITION || state == PAUSED || state == PLAYING_MOVEMENT || state == COME_TO_ME_PAUSED)
            set_state(env, STOPPED);
        break;
    case 'C':
        if ((state >= TEMPO_BEFORE_GO_TO_START && state <= STOPPED) || state == COME_TO_ME_PAUSED)
            set_state(env, COME_TO_ME);
        break;
    case 'K':
        if (airborne()) {
            send_line(env, "MODE 0\n");
            set_emergency(env, E_DRONE_KILLED);
        }
        break;
    case 'M':
        if (state == TEMPO_BEFORE_GO_TO_START) set_state(env, MAGNETO_CALIBRATION);
        break;
    case 'A':
        if (emergency == E_CLEARED_PENDING_ACK || emergency == E_CLEARED_PENDING_ACTION) set_emergency(env, E_OK);
        break;
    case 'Z':
        if (state == GETTING_READY_TO_FLY) set_state(env, LANDED_AND_READY);
        break;
    case 'U':
        upload_state(env, image ? U_UPLOAD_REQUESTED : U_FAILURE, 0);
        break;
    }
    pthread_mutex_unlock(&lock);
}

/* A new Ui is a new start of the app: the controller starts over, on the ground. */
JNI(link_Ui, create)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    phone_battery = phone_wifi = phone_bluetooth = phone_gps = -1;
    have_location = have_pressure = altitude_variation = 0;
    app_fw_major = -1;
    have_telemetry = line_len = status = 0;
    drone_gps_bad_ticks = phone_gps_bad_ticks = 0;
    last_telemetry_tick = -1000;
    tick = state_tick = 0;
    state = GETTING_READY_TO_FLY;
    emergency = E_OK;
    init_pending = initialised = low_alert = gps_bad = phone_gps_warn = 0;
    consistency = C_INTERNAL_ERROR;
    up_state = U_IDLE;
    param_state = P_IDLE;
    pthread_mutex_unlock(&lock);
}
JNI(link_Ui, setTakeoffButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'T'); }
JNI(link_Ui, setLandButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'L'); }
JNI(link_Ui, setStartButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'S'); }
JNI(link_Ui, setPauseButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'P'); }
JNI(link_Ui, setStopButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'X'); }
JNI(link_Ui, setUploadButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'U'); }
JNI(link_Ui, setSkipButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'Z'); }
JNI(link_Ui, setHeartBeatButtonIsPressed)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    send_line(env, "INIT\n");
    pthread_mutex_unlock(&lock);
}
JNI(link_Ui, setKillButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'K'); }
JNI(link_Ui, requestMagnetoCalibration)(JNIEnv *env, jobject self) { press(env, 'M'); }
JNI(link_Ui, setEmergencyAckButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'A'); }
JNI(link_Ui, setComeToMeButtonIsPressed)(JNIEnv *env, jobject self) { press(env, 'C'); }

/* ---- JNI: camera movements ---- */

static const char *presets[] = {
    "Follow \xE2\x80\x94 From far away", "Follow \xE2\x80\x94 Close", "Hover \xE2\x80\x94 High",
    "Hover \xE2\x80\x94 Close", "360 \xE2\x80\x94 Far away", "360 \xE2\x80\x94 Close",
    "Slide sideways \xE2\x80\x94 From right", "Slide sideways \xE2\x80\x94 From left",
    "Slide in \xE2\x80\x94 Towards me", "Slide out \xE2\x80\x94 From me",
    "Fly in \xE2\x80\x94 Downwards", "Fly out \xE2\x80\x94 Upwards"};

JNI(link_CameraMovementsLibrary, create)(JNIEnv *env, jobject self) {}

JNIEXPORT jobjectArray JNICALL Java_com_bralelix_hpc_link_CameraMovementsLibrary_presetsNames(JNIEnv *env, jobject self) {
    return strings(env, presets, 12);
}

/* Follow and 360 movements turn around the user on their own; the others need a direction. */
JNIEXPORT jboolean JNICALL Java_com_bralelix_hpc_link_CameraMovementsLibrary_isOrientable(JNIEnv *env, jobject self, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    jboolean r = strncmp(s, "Follow", 6) != 0 && strncmp(s, "360", 3) != 0;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return r;
}

static void select_movement(JNIEnv *env, jstring name, int oriented, double angle) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    snprintf(movement, sizeof movement, "%s", s);
    has_orientation = oriented;
    orientation = angle;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNI(link_CameraMovementsLibrary, selectCameraMovement)(JNIEnv *env, jobject self, jstring name) {
    select_movement(env, name, 0, 0);
}

JNI(link_CameraMovementsLibrary, selectCameraMovementWithOrientation)(JNIEnv *env, jobject self, jstring name, jdouble angle) {
    select_movement(env, name, 1, angle);
}

/* ---- JNI: what the phone publishes ---- */

#define SET(var, value) do { pthread_mutex_lock(&lock); var = value; pthread_mutex_unlock(&lock); } while (0)

JNI(HexoPlusService, publishPhoneBatteryLevel)(JNIEnv *env, jobject self, jint level) { SET(phone_battery, level); }
JNI(HexoPlusService, publishPhoneWifiStatus)(JNIEnv *env, jobject self, jboolean on) { SET(phone_wifi, on); }
JNI(HexoPlusService, publishPhoneBluetoothStatus)(JNIEnv *env, jobject self, jboolean on) { SET(phone_bluetooth, on); }
JNI(HexoPlusService, publishPhoneGpsStatus)(JNIEnv *env, jobject self, jboolean on) { SET(phone_gps, on); }
JNI(link_Compass, publishCompassHeading)(JNIEnv *env, jobject self, jfloat h) { SET(heading, h); }
JNI(link_Barometer, publishCurrentPressure)(JNIEnv *env, jobject self, jdouble p) {
    pthread_mutex_lock(&lock);
    pressure = p;
    have_pressure = 1;
    pthread_mutex_unlock(&lock);
}
JNI(link_Barometer, publishSetAltitudeVariationIsEnabled)(JNIEnv *env, jobject self, jboolean on) { SET(altitude_variation, on); }

JNI(link_Rotation, publishRotation)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat s) {
    pthread_mutex_lock(&lock);
    rotation[0] = x; rotation[1] = y; rotation[2] = z; rotation[3] = s;
    pthread_mutex_unlock(&lock);
}

JNI(link_Accelerometer, publishAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock);
    acceleration[0] = x; acceleration[1] = y; acceleration[2] = z;
    pthread_mutex_unlock(&lock);
}

JNI(link_Accelerometer, publishLinearAcceleration)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock);
    linear_acceleration[0] = x; linear_acceleration[1] = y; linear_acceleration[2] = z;
    pthread_mutex_unlock(&lock);
}

JNI(link_GpsReader, publishLocation)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble alt, jfloat acc) {
    pthread_mutex_lock(&lock);
    latitude = lat; longitude = lon; altitude = alt; accuracy = acc;
    have_location = 1;
    if (acc > 20 && !phone_gps_warn) {
        phone_gps_warn = 1;
        call(env, "phoneGpsWarning", "(ZZ)V", JNI_TRUE, JNI_FALSE);
    } else if (acc <= 20 && phone_gps_warn) {
        phone_gps_warn = 0;
        call(env, "phoneGpsWarning", "(ZZ)V", JNI_FALSE, JNI_TRUE);
    }
    pthread_mutex_unlock(&lock);
}

JNI(link_VersionManager, publishFirmwareAndParametersVersions)(JNIEnv *env, jobject self, jint fw, jint revision, jint parameters) {
    pthread_mutex_lock(&lock);
    app_fw_major = fw; app_fw_minor = revision; app_params = parameters;
    pthread_mutex_unlock(&lock);
}

/* ---- JNI: firmware and parameters upload ---- */

JNIEXPORT jintArray JNICALL Java_com_bralelix_hpc_link_UpdateFirmware_getDroneCurrentFirmwareVersion(JNIEnv *env, jobject self) {
    jint v[2];
    pthread_mutex_lock(&lock);
    v[0] = fw_major; v[1] = fw_minor;
    pthread_mutex_unlock(&lock);
    jintArray array = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, array, 0, 2, v);
    return array;
}

JNIEXPORT jboolean JNICALL Java_com_bralelix_hpc_link_UpdateFirmware_isDroneFirmwareReceived(JNIEnv *env, jobject self) {
    return have_telemetry;
}

JNI(link_UpdateFirmware, setFirmwareData)(JNIEnv *env, jobject self, jbyteArray data) {
    pthread_mutex_lock(&lock);
    free(image);
    image = NULL;
    if (data) {
        image_len = (*env)->GetArrayLength(env, data);
        image = malloc(image_len + 1);
        (*env)->GetByteArrayRegion(env, data, 0, image_len, (jbyte *) image);
    }
    pthread_mutex_unlock(&lock);
}

static void send_chunk(JNIEnv *env) {
    char out[8 + CHUNK * 2];
    int n = image_len - image_sent < CHUNK ? image_len - image_sent : CHUNK;
    strcpy(out, "DATA ");
    for (int i = 0; i < n; i++) sprintf(out + 5 + i * 2, "%02x", image[image_sent + i]);
    strcat(out, "\n");
    send_line(env, out);
    image_sent += n;
}

/* Waits for `answer`; a link silent for TIMEOUT calls fails the upload. */
static int answered(JNIEnv *env, const char *answer) {
    while (read_line(env))
        if (strncmp(line, answer, strlen(answer)) == 0) return 1;
    if (++up_wait > TIMEOUT) upload_state(env, U_FAILURE, 0);
    return 0;
}

JNI(link_UpdateFirmware, runUploader)(JNIEnv *env, jobject self) {
    unsigned crc;
    pthread_mutex_lock(&lock);
    switch (up_state) {
    case U_UPLOAD_REQUESTED:
        upload_state(env, U_REQUEST_FIRST_SYNC, 0);
        break;
    case U_REQUEST_FIRST_SYNC:
        send_line(env, "BOOTLOADER\n");
        upload_state(env, U_WAIT_FOR_FIRST_SYNC, 0);
        break;
    case U_WAIT_FOR_FIRST_SYNC:
        if (answered(env, "SYNC")) upload_state(env, U_ERASE, 0);
        break;
    case U_ERASE:
        send_line(env, "ERASE\n");
        upload_state(env, U_WAIT_FOR_ERASE_SYNC, 0);
        break;
    case U_WAIT_FOR_ERASE_SYNC:
        if (answered(env, "ERASED")) {
            image_sent = 0;
            send_chunk(env);
            upload_state(env, U_SEND_DATA, 0);
        }
        break;
    case U_SEND_DATA:
        if (answered(env, "ACK")) {
            if (image_sent < image_len) {
                send_chunk(env);
                upload_state(env, U_SEND_DATA, image_sent * 100 / image_len);
            } else {
                send_line(env, "DATA_END\n");
                upload_state(env, U_WAIT_FOR_LAST_DATA_SYNC, 100);
            }
        }
        break;
    case U_WAIT_FOR_LAST_DATA_SYNC:
        if (answered(env, "SYNC")) upload_state(env, U_REQUEST_CRC, 100);
        break;
    case U_REQUEST_CRC:
        send_line(env, "CRC?\n");
        upload_state(env, U_CHECK_CRC, 100);
        break;
    case U_CHECK_CRC:
        if (answered(env, "CRC ")) {
            crc = (unsigned) strtoul(line + 4, NULL, 10);
            upload_state(env, crc == crc32(image, image_len) ? U_SEND_CRC_OK : U_FAILURE, 100);
        }
        break;
    case U_SEND_CRC_OK:
        send_line(env, "BOOT\n");
        upload_state(env, U_SUCCESS, 100);
        break;
    }
    pthread_mutex_unlock(&lock);
}

JNI(link_UpdateParameters, setParametersData)(JNIEnv *env, jobject self, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&lock);
    free(param_text);
    free(param_lines);
    param_text = strdup(s);
    param_lines = malloc(sizeof(char *) * (strlen(s) + 1));
    param_count = 0;
    for (char *p = strtok(param_text, "\n"); p; p = strtok(NULL, "\n"))
        if (*p) param_lines[param_count++] = p;
    param_sent = 0;
    param_state = param_count > 0 ? P_START_SENDING : P_FAILURE;
    call(env, "parametersUpdateNotification", "(ID)V", param_state, 0.0);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, s);
}
