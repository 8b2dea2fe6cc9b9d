/*
 * Builds localized status text for a Health Connect sync: a progress block while batches run, a
 * completion line and a failure message. Every method draws phrases from one pipe-separated row
 * per language code, picked by position, with the English row used for any unknown code. progress
 * maps the operation string and an optional record-type suffix to labels and adds the batch window
 * and elapsed time. failure walks the exception's cause chain to choose the most specific reason.
 */
package ru.selmevo.healthconnectinspector

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import ru.selmevo.healthconnectinspector.sync.HealthChangesExpiredException
import ru.selmevo.healthconnectinspector.sync.HealthSyncProgress
import ru.selmevo.healthconnectinspector.sync.SyncHttpException

object HealthSyncProgressText {
    /**
     * Each row has 17 phrases, and callers pick them by index (4 saved, 12 batch noun, 13 seconds
     * unit, 14 to 16 period labels). A phrase added or reordered in one row must be changed the
     * same way in every row.
     */
    private val rows = mapOf(
        "ru" to "Ожидание|Чтение Health Connect|Отправка на сервер|Расчёт итогов дня|Сохранено|Синхронизация завершена|Синхронизация прервана|Сервер не ответил вовремя|Не удалось соединиться с сервером|Health Connect не ответил вовремя|Нет разрешения на чтение|Ошибка ответа сервера|порций|с|Последние сутки|Последняя неделя|История",
        "en" to "Waiting|Reading Health Connect|Sending to server|Daily totals|Saved|Sync completed|Sync interrupted|Server response timed out|Could not connect to server|Health Connect timed out|Read permission missing|Server response error|batches|s|Last day|Last week|History",
        "de" to "Warten|Health Connect lesen|An Server senden|Tagessummen|Gespeichert|Abgleich abgeschlossen|Abgleich unterbrochen|Serverantwort zu spät|Keine Serververbindung|Health Connect antwortet nicht|Leseberechtigung fehlt|Serverfehler|Pakete|s|Letzter Tag|Letzte Woche|Verlauf",
        "es" to "Esperando|Leyendo Health Connect|Enviando al servidor|Totales diarios|Guardado|Sincronización completada|Sincronización interrumpida|El servidor tardó demasiado|No se pudo conectar al servidor|Health Connect tardó demasiado|Falta permiso de lectura|Error del servidor|lotes|s|Último día|Última semana|Historial",
        "fr" to "En attente|Lecture Health Connect|Envoi au serveur|Totaux du jour|Enregistré|Synchronisation terminée|Synchronisation interrompue|Délai du serveur dépassé|Connexion au serveur impossible|Délai Health Connect dépassé|Autorisation de lecture manquante|Erreur du serveur|lots|s|Dernier jour|Dernière semaine|Historique",
        "pt" to "Aguardando|Lendo Health Connect|Enviando ao servidor|Totais diários|Salvo|Sincronização concluída|Sincronização interrompida|O servidor demorou demais|Não foi possível conectar ao servidor|Health Connect demorou demais|Permissão de leitura ausente|Erro do servidor|lotes|s|Último dia|Última semana|Histórico",
        "id" to "Menunggu|Membaca Health Connect|Mengirim ke server|Total harian|Tersimpan|Sinkronisasi selesai|Sinkronisasi terhenti|Waktu tunggu server habis|Tidak dapat terhubung ke server|Waktu tunggu Health Connect habis|Izin baca belum diberikan|Kesalahan server|paket|d|Sehari terakhir|Seminggu terakhir|Riwayat",
        "zh" to "等待中|读取 Health Connect|正在发送到服务器|每日汇总|已保存|同步完成|同步中断|服务器响应超时|无法连接服务器|Health Connect 响应超时|未授予读取权限|服务器响应错误|批次|秒|最近一天|最近一周|历史记录",
        "ja" to "待機中|Health Connect を読み込み中|サーバーに送信中|日別集計|保存済み|同期が完了しました|同期が中断されました|サーバー応答がタイムアウト|サーバーに接続できません|Health Connect がタイムアウト|読み取り権限がありません|サーバー応答エラー|件のバッチ|秒|過去1日|過去1週間|履歴",
        "ar" to "انتظار|قراءة Health Connect|الإرسال إلى الخادم|المجاميع اليومية|تم الحفظ|اكتملت المزامنة|توقفت المزامنة|انتهت مهلة استجابة الخادم|تعذر الاتصال بالخادم|انتهت مهلة Health Connect|إذن القراءة غير ممنوح|خطأ في استجابة الخادم|دفعات|ث|آخر يوم|آخر أسبوع|السجل",
    )

    /**
     * The row is split again on each call. A code such as "it" gets the English phrases.
     */
    private fun words(language: String) = (rows[language] ?: rows.getValue("en")).split('|')
    /**
     * For "en" and count 3 this gives "Saved: 3 batches".
     */
    fun saved(language: String, count: Int) = "${words(language)[4]}: $count ${words(language)[12]}"

    /**
     * For "en" and count 3 this gives "Sync completed. Saved: 3 batches".
     */
    fun done(language: String, count: Int) = "${words(language)[5]}. ${saved(language, count)}"

    fun progress(language: String, p: HealthSyncProgress, elapsed: Long): String {
        val w = words(language)
        // Only exact operation names pick a specific label, so an operation with a dotted record
        // suffix, or any unlisted one, falls to the reading label.
        val action = when (p.operation) {
            "waiting" -> w[0]
            "upload", "upload_totals", "queued" -> w[2]
            "totals" -> w[3]
            "saved" -> w[4]
            "health_wait" -> w[0]
            else -> w[1]
        }
        // The batch start is shown as a date in the device time zone. It is empty when start is
        // null.
        val day = p.start?.atZone(ZoneId.systemDefault())?.toLocalDate()
            ?.format(UiDateFormat.dateFormatter).orEmpty()
        // Label of the history window the current batch belongs to
        val days = p.end?.let { end -> Duration.between(end, Instant.now()).toDays() } ?: (p.batch - 1).toLong()
        // days is the age of the batch end in whole days, or batch - 1 when end is null. The first
        // batch is always "Last day". With end 2 days ago the label is "Last week", and with end
        // 10 days ago it is "History". Without an end, batch 8 gives 7 days and so "History".
        val period = when {
            p.batch <= 1 -> w[14]
            days < 7 -> w[15]
            else -> w[16]
        }
        // The record type is the second dot-separated part of the operation. Each known type
        // passes an empty string and an English label to UiLocalizer.choose. Other names give null
        // and leave out the detail part.
        val record = p.operation.split('.').getOrNull(1)?.let { name ->
            when (name) {
                "HeartRateRecord", "RestingHeartRateRecord" -> "" to "Heart rate"
                "StepsRecord" -> "" to "Steps"
                "DistanceRecord" -> "" to "Distance"
                "ActiveCaloriesBurnedRecord", "TotalCaloriesBurnedRecord" -> "" to "Calories"
                "ExerciseSessionRecord" -> "" to "Workouts"
                "SleepSessionRecord" -> "" to "Sleep"
                "SpeedRecord" -> "" to "Speed"
                "WeightRecord" -> "" to "Weight"
                else -> null
            }?.let { (emoji, fallback) ->
                UiLocalizer.choose(language, emoji, fallback)
            }
        }
        // The position line is left out when total is 0 or less, so the text then starts with the
        // action.
        val position = if (p.total > 0) "$period${p.batch}/${p.total}$day\n" else ""
        val detail = record?.let { " | $it" } ?: ""
        // For "en" with no total this gives "Sending to server | 12 s" and "Saved: 2 batches" on
        // the next line.
        return position + action + detail + " | $elapsed ${w[13]}\n${saved(language, p.savedBatches)}"
    }

    /**
     * This sentence is kept apart from the phrase rows. Unknown codes get the English text.
     */
    private fun expiredMessage(language: String) = when (language) {
        "ru" -> "Журнал изменений Health Connect устарел. Повторите синхронизацию истории за год."
        "en" -> "Health Connect change history expired. Run a one-year history sync."
        "de" -> "Das Health-Connect-Änderungsprotokoll ist abgelaufen. Synchronisiere den Verlauf eines Jahres erneut."
        "es" -> "El historial de cambios de Health Connect ha caducado. Sincroniza de nuevo el historial de un año."
        "fr" -> "Le journal des modifications Health Connect a expiré. Relancez la synchronisation d’un an d’historique."
        "pt" -> "O histórico de alterações do Health Connect expirou. Sincronize novamente um ano de histórico."
        "id" -> "Riwayat perubahan Health Connect kedaluwarsa. Sinkronkan ulang riwayat satu tahun."
        "zh" -> "Health Connect 更改日志已过期。请重新同步一年的历史记录。"
        "ja" -> "Health Connect の変更履歴の有効期限が切れました。1年分の履歴を再同期してください。"
        "ar" -> "انتهت صلاحية سجل تغييرات Health Connect. أعد مزامنة سجل سنة كاملة."
        else -> "Health Connect change history expired. Run a one-year history sync."
    }

    fun failure(language: String, error: Throwable, p: HealthSyncProgress): String {
        val w = words(language)
        // The chain stops at the first null cause and is capped at ten links, so a cyclic chain
        // cannot loop forever.
        val causes = generateSequence(error) { it.cause }.take(10).toList()
        val uploading = p.operation in setOf("upload", "upload_totals", "queued")
        val expired = causes.any { it is HealthChangesExpiredException }
        val http = causes.filterIsInstance<SyncHttpException>().firstOrNull()
        // The first branch whose test matches anywhere in the chain wins, however deep the match.
        // Expiry comes before an HTTP status, and an HTTP status comes before timeouts and
        // permission errors.
        val base = when {
            expired -> expiredMessage(language)
            http != null -> "${w[11]} (HTTP ${http.statusCode})"
            causes.any { it is TimeoutCancellationException } -> w[9]
            // A coroutine timeout always reports Health Connect. A socket timeout blames the
            // server only while an upload operation is running.
            causes.any { it is SocketTimeoutException } -> if (uploading) w[7] else w[9]
            causes.any { it is SecurityException } -> w[10]
            // Network, DNS and TLS failures give the connection message. Anything unmatched gives
            // the generic "interrupted" phrase.
            causes.any { it is UnknownHostException || it is ConnectException || it is SocketException || it is SSLException } -> w[8]
            else -> w[6]
        }
        // The batch position is added only when total is known, for example " | 4/10".
        val total = if (p.total > 0) " | ${p.batch}/${p.total}" else ""
        return "$base\n${saved(language, p.savedBatches)}${total}"
    }
}
