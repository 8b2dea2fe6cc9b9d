/*
 * Supplies the fixed interface texts for the demo account sign-in and banner in ten languages,
 * looked up by a language code and a string key. Each row in the table holds one translation per
 * language, in the same order as the language code list, so a code's index in that list selects
 * the column. Unknown language codes fall back to the first column, unknown keys throw, and a
 * sign-in failure is turned into a message key by its status code.
 */
package ru.selmevo.healthconnectinspector

object DemoStrings {
    /**
     * Order matters: a code's position here is the index used in every row list below, so adding a
     * language means inserting its text at the same position in each row.
     */
    private val languages = listOf("en", "zh", "es", "ar", "pt", "id", "fr", "ja", "ru", "de")
    /**
     * Maps a message key to its translations. Every list must have as many entries as the language
     * list, or lookups for the later languages throw IndexOutOfBoundsException.
     */
    private val rows = mapOf(
        "title" to listOf("Demo account", "演示账户", "Cuenta de demostración", "حساب تجريبي", "Conta de demonstração", "Akun demo", "Compte de démonstration", "デモアカウント", "Демо-аккаунт", "Demokonto"),
        "username" to listOf("Username", "用户名", "Usuario", "اسم المستخدم", "Usuário", "Nama pengguna", "Identifiant", "ユーザー名", "Логин", "Benutzername"),
        "password" to listOf("Password", "密码", "Contraseña", "كلمة المرور", "Senha", "Kata sandi", "Mot de passe", "パスワード", "Пароль", "Passwort"),
        "cancel" to listOf("Cancel", "取消", "Cancelar", "إلغاء", "Cancelar", "Batal", "Annuler", "キャンセル", "Отмена", "Abbrechen"),
        "signIn" to listOf("Sign in", "登录", "Iniciar sesión", "تسجيل الدخول", "Entrar", "Masuk", "Se connecter", "ログイン", "Войти", "Anmelden"),
        "description" to listOf(
            "Shared demo account with sample data. Do not enter personal information. Google services are not required.",
            "使用示例数据的共享演示账户。请勿输入个人信息。无需 Google 服务。",
            "Cuenta de demostración compartida con datos de ejemplo. No introduzcas información personal. No requiere servicios de Google.",
            "حساب تجريبي مشترك ببيانات نموذجية. لا تدخل معلومات شخصية. لا يتطلب خدمات Google.",
            "Conta de demonstração compartilhada com dados de exemplo. Não insira informações pessoais. Não requer serviços do Google.",
            "Akun demo bersama dengan data contoh. Jangan masukkan informasi pribadi. Layanan Google tidak diperlukan.",
            "Compte de démonstration partagé avec des données fictives. Ne saisissez pas de données personnelles. Les services Google ne sont pas nécessaires.",
            "サンプルデータを使用する共有デモアカウントです。個人情報を入力しないでください。Google サービスは不要です。",
            "Общий демо-аккаунт с вымышленными данными. Не вводите личную информацию. Сервисы Google не требуются.",
            "Gemeinsames Demokonto mit Beispieldaten. Keine persönlichen Daten eingeben. Google-Dienste sind nicht erforderlich.",
        ),
        "required" to listOf("Enter username and password", "请输入用户名和密码", "Introduce usuario y contraseña", "أدخل اسم المستخدم وكلمة المرور", "Insira usuário e senha", "Masukkan nama pengguna dan kata sandi", "Saisissez l’identifiant et le mot de passe", "ユーザー名とパスワードを入力してください", "Введите логин и пароль", "Benutzername und Passwort eingeben"),
        "invalid" to listOf("Incorrect username or password", "用户名或密码错误", "Usuario o contraseña incorrectos", "اسم المستخدم أو كلمة المرور غير صحيحة", "Usuário ou senha incorretos", "Nama pengguna atau kata sandi salah", "Identifiant ou mot de passe incorrect", "ユーザー名またはパスワードが違います", "Неверный логин или пароль", "Benutzername oder Passwort falsch"),
        "limited" to listOf("Too many attempts. Try again in 15 minutes.", "尝试次数过多，请15分钟后重试。", "Demasiados intentos. Reintenta en 15 minutos.", "محاولات كثيرة. حاول بعد 15 دقيقة.", "Muitas tentativas. Tente em 15 minutos.", "Terlalu banyak percobaan. Coba lagi dalam 15 menit.", "Trop de tentatives. Réessayez dans 15 minutes.", "試行回数が多すぎます。15分後に再試行してください。", "Слишком много попыток. Повторите через 15 минут.", "Zu viele Versuche. In 15 Minuten erneut versuchen."),
        "unavailable" to listOf("Could not sign in. Check your connection and try again.", "无法登录。请检查网络后重试。", "No se pudo iniciar sesión. Comprueba la conexión y reintenta.", "تعذر الدخول. تحقق من الاتصال وحاول مجددًا.", "Não foi possível entrar. Verifique a conexão e tente novamente.", "Tidak dapat masuk. Periksa koneksi lalu coba lagi.", "Connexion impossible. Vérifiez votre connexion et réessayez.", "ログインできません。接続を確認して再試行してください。", "Не удалось войти. Проверьте соединение и повторите попытку.", "Anmeldung fehlgeschlagen. Verbindung prüfen und erneut versuchen."),
        "banner" to listOf(
            "DEMO: sample data. Do not enter personal information. Health sync and imports are disabled.",
            "演示：示例数据。请勿输入个人信息。健康同步和导入已禁用。",
            "DEMO: datos de ejemplo. No introduzcas datos personales. Sincronización de salud e importaciones desactivadas.",
            "عرض تجريبي: بيانات نموذجية. لا تدخل معلومات شخصية. مزامنة الصحة والاستيراد معطلان.",
            "DEMO: dados de exemplo. Não insira dados pessoais. Sincronização de saúde e importações desativadas.",
            "DEMO: data contoh. Jangan masukkan informasi pribadi. Sinkronisasi kesehatan dan impor dinonaktifkan.",
            "DÉMO : données fictives. Ne saisissez pas de données personnelles. Synchronisation santé et imports désactivés.",
            "デモ：サンプルデータです。個人情報は入力しないでください。健康データの同期とインポートは無効です。",
            "ДЕМО: вымышленные данные. Не вводите личную информацию. Синхронизация здоровья и импорт отключены.",
            "DEMO: Beispieldaten. Keine persönlichen Daten eingeben. Gesundheitssynchronisierung und Importe deaktiviert.",
        ),
    )

    /**
     * indexOf yields -1 for a code not in the list, which takeIf turns into null and the elvis
     * into 0. So text("it", "title") returns "Demo account", while text("ja", "title") uses index
     * 7. The code must match exactly, so a regional form such as "pt-BR" also falls back to
     * English. getValue throws NoSuchElementException for a key absent from the table.
     */
    fun text(language: String, key: String) = rows.getValue(key)[languages.indexOf(language).takeIf { it >= 0 } ?: 0]

    /**
     * Picks the message key from a status code: 401 selects the wrong-credentials text and 429 the
     * too-many-attempts text. Any other status, including null, gives the generic connection
     * message; for example, error("de", 500) returns the German "unavailable" text.
     */
    fun error(language: String, status: Int?) = text(language, when (status) {
        401 -> "invalid"
        429 -> "limited"
        else -> "unavailable"
    })
}
