/*
 * Wraps the terminal server's HTTP endpoints: each public function builds a path or JSON body and
 * hands it to get or post, both of which go through ejecutar. ejecutar runs the blocking OkHttp
 * call on the IO dispatcher, attaches X-Terminal-Token from Prefs when asked, reads the server's
 * envelope and returns Rs.Ok, Rs.ErrorServidor or Rs.ErrorRed. Every endpoint except vincular
 * takes its base URL from Prefs.servidor; vincular receives it as an argument and sends no token.
 * hayServidor skips the envelope and only checks reachability.
 */
package es.selnono.fichajes.terminal.data

import es.selnono.fichajes.terminal.Prefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP del servidor de la terminal.
 *
 * Aquí solo se hacen las llamadas y se devuelve un Rs tipado.
 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields; isLenient also accepts
     * relaxed JSON such as unquoted strings.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * One shared client for every call; the timeouts are 6 s to connect and 8 s per read or write,
     * and an expired timeout surfaces as an IOException that ejecutar turns into Rs.ErrorRed.
     */
    internal val cliente = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    // --- Vinculación (no necesita token todavía) --------------------------------

    suspend fun vincular(servidor: String, codigo: String): Rs<DatosVinculacion> = post(
        servidor, "/api/terminal/vincular",
        JsonObject(mapOf("codigo" to str(codigo))).toString(),
        conToken = false
    ) { json.decodeFromJsonElement(DatosVinculacion.serializer(), it) }

    // --- Endpoints de terminal (llevan la cabecera X-Terminal-Token) ------------

    suspend fun config(): Rs<ConfigTerminal> =
        get("/api/terminal/config") { json.decodeFromJsonElement(ConfigTerminal.serializer(), it) }

    suspend fun empleados(): Rs<List<Empleado>> =
        get("/api/terminal/empleados") { json.decodeFromJsonElement(ListSerializer(Empleado.serializer()), it) }

    /**
     * A null lugar or momento is sent as an explicit JSON null, not omitted; whatever the server
     * puts in datos is ignored and Ok carries the literal "ok".
     */
    suspend fun fichar(idEmpleado: Int, tipo: String, lugar: String?, uuid: String, momento: String?): Rs<String> {
        val cuerpo = JsonObject(mapOf(
            "id_empleado" to JsonPrimitive(idEmpleado),
            "tipo" to str(tipo),
            "lugar" to (lugar?.let { str(it) } ?: JsonNull),
            "uuid" to str(uuid),
            "momento" to (momento?.let { str(it) } ?: JsonNull),
        ))
        return post(Prefs.servidor, "/api/terminal/fichar", cuerpo.toString(), conToken = true) { "ok" }
    }

    suspend fun fichajesHoy(): Rs<List<FichajeHoy>> =
        get("/api/terminal/fichajes-hoy") { json.decodeFromJsonElement(ListSerializer(FichajeHoy.serializer()), it) }

    suspend fun ultimoFichaje(id: Int): Rs<UltimoFichaje> =
        get("/api/terminal/ultimo-fichaje/$id") {
            // A datos that is not an object, such as JSON null, yields UltimoFichaje(null) instead
            // of a decoding exception.
            if (it is JsonObject) json.decodeFromJsonElement(UltimoFichaje.serializer(), it) else UltimoFichaje(null)
        }

    suspend fun descriptores(): Rs<List<Descriptor>> =
        get("/api/terminal/descriptores") { json.decodeFromJsonElement(ListSerializer(Descriptor.serializer()), it) }

    suspend fun telefonoEmergencia(): Rs<TelefonoEmergencia> =
        get("/api/terminal/telefono-emergencia") {
            // As in ultimoFichaje, a non-object datos becomes a TelefonoEmergencia built with an
            // empty string rather than an error.
            if (it is JsonObject) json.decodeFromJsonElement(TelefonoEmergencia.serializer(), it) else TelefonoEmergencia("")
        }

    suspend fun validarPin(idEmpleado: Int, pin: String, tipo: String, lugar: String?): Rs<PinOk> {
        val cuerpo = JsonObject(mapOf(
            "id_empleado" to JsonPrimitive(idEmpleado), "pin" to str(pin), "tipo" to str(tipo),
            "lugar" to (lugar?.let { str(it) } ?: JsonNull),
        ))
        return post(Prefs.servidor, "/api/terminal/validar-pin", cuerpo.toString(), conToken = true) {
            // A non-object datos falls back to PinOk() with its default values.
            if (it is JsonObject) json.decodeFromJsonElement(PinOk.serializer(), it) else PinOk()
        }
    }

    suspend fun verificarPinAdmin(pin: String): Rs<String> =
        post(Prefs.servidor, "/api/terminal/verificar-pin-admin", JsonObject(mapOf("pin" to str(pin))).toString(),
            conToken = true) { "ok" }

    suspend fun registrarError(idEmpleado: Int, tipo: String?, motivo: String): Rs<String> {
        val cuerpo = JsonObject(mapOf(
            "id_empleado" to JsonPrimitive(idEmpleado),
            "tipo" to (tipo?.let { str(it) } ?: JsonNull),
            "motivo" to str(motivo),
        ))
        return post(Prefs.servidor, "/api/terminal/registrar-error", cuerpo.toString(), conToken = true) { "ok" }
    }

    suspend fun registrarCara(idEmpleado: Int, descriptor: String, fotoBase64: String?): Rs<String> {
        val m = mutableMapOf<String, JsonElement>(
            "id_empleado" to JsonPrimitive(idEmpleado),
            "descriptor" to str(descriptor),
        )
        // Unlike fichar, a missing photo drops the foto_base64 key entirely instead of sending
        // null.
        if (fotoBase64 != null) m["foto_base64"] = str(fotoBase64)
        return post(Prefs.servidor, "/api/terminal/registrar-cara", JsonObject(m).toString(), conToken = true) { "ok" }
    }

    // --- Salud del servidor (sondeo de conectividad) ----------------------------

    /** true si el servidor responde, aunque deniegue por token (401). */
    suspend fun hayServidor(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(ruta("/api/terminal/config")).get()
                .apply { Prefs.token?.let { header("X-Terminal-Token", it) } }.build()
            // A 401 counts as reachable, so a missing or rejected token is not mistaken for being
            // offline; any other failure status, such as 500, gives false.
            cliente.newCall(req).execute().use { it.isSuccessful || it.code == 401 }
        } catch (e: Exception) {
            false
        }
    }

    // --- Internas --------------------------------------------------------------

    /** URL completa a partir del servidor configurado y la ruta dada. */
    internal fun ruta(p: String): String = Prefs.servidor + p

    /**
     * GET requests always ask for the token and build the URL with ruta.
     */
    private suspend fun <T> get(p: String, mapear: (JsonElement) -> T): Rs<T> =
        ejecutar(Request.Builder().url(ruta(p)).get(), conToken = true, mapear)

    private suspend fun <T> post(
        servidor: String, p: String, cuerpo: String, conToken: Boolean, mapear: (JsonElement) -> T
    ): Rs<T> = ejecutar(
        Request.Builder().url(servidor.trimEnd('/') + p).post(cuerpo.toRequestBody(JSON)),
        conToken, mapear
    )

    private suspend fun <T> ejecutar(req: Request.Builder, conToken: Boolean, mapear: (JsonElement) -> T): Rs<T> =
        withContext(Dispatchers.IO) {
            // The header is added only when conToken is true and a token is stored; otherwise the
            // request goes out without it.
            if (conToken) Prefs.token?.let { req.header("X-Terminal-Token", it) }
            try {
                // The HTTP status is not checked directly; a body that is not a JSON object gives
                // ErrorServidor with the code, such as "Respuesta no válida (502)".
                cliente.newCall(req.build()).execute().use { resp ->
                    val raiz = resp.body.string()
                        .let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
                        ?: return@withContext Rs.ErrorServidor("Respuesta no válida (${resp.code})")
                    // Success is decided by the envelope's ok field; when it is missing or false,
                    // the server's error text is returned, or a generic message if there is none.
                    if (raiz["ok"]?.jsonPrimitive?.booleanOrNull != true) {
                        return@withContext Rs.ErrorServidor(
                            raiz["error"]?.jsonPrimitive?.contentOrNull ?: "Error del servidor"
                        )
                    }
                    // A missing datos key becomes an empty object so mapear still runs; a datos
                    // present as null reaches mapear as JsonNull.
                    val datos = raiz["datos"] ?: JsonObject(emptyMap())
                    // The optional mensaje travels alongside the mapped value.
                    Rs.Ok(mapear(datos), raiz["mensaje"]?.jsonPrimitive?.contentOrNull)
                }
            } catch (e: IOException) {
                Rs.ErrorRed(e.message ?: "sin conexión")
            } catch (e: Exception) {
                // Any other exception, including a decoding failure inside mapear or a
                // non-primitive ok field, is also reported as ErrorRed.
                Rs.ErrorRed(e.message ?: "fallo de red")
            }
        }

    private fun str(s: String) = JsonPrimitive(s)
}
