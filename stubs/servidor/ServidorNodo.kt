// Small working replacement of the terminal's backend server ("el nodo"), which is not available
// here: an HTTP/JSON server on the loopback address serving every endpoint that data/Api.kt calls.
// Its terminal and employees load from stubs/servidor/datos.json; tokens, punches, errors and
// registered faces live in memory.
package stubs.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ServidorNodo(datos: File = File("stubs/servidor/datos.json")) {
    data class Fichaje(val idEmpleado: Int, val tipo: String, val lugar: String?, val uuid: String, val momento: LocalDateTime)
    data class ErrorFichaje(val idEmpleado: Int, val tipo: String?, val motivo: String)

    private val raiz = Json.parseToJsonElement(datos.readText()).jsonObject
    private val terminal = raiz.getValue("terminal").jsonObject
    private val empleados = raiz.getValue("empleados").jsonArray.map { it.jsonObject }
    /** Descriptor facial por id de empleado: los del fichero y los que se registran. */
    private val caras = ConcurrentHashMap<Int, String>().apply {
        empleados.forEach { e -> e.texto("descriptor")?.let { put(e.entero("id")!!, it) } }
    }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val fichajes = CopyOnWriteArrayList<Fichaje>()
    val errores = CopyOnWriteArrayList<ErrorFichaje>()
    val codigoActivacion: String get() = terminal.texto("codigo_activacion")!!

    private var http: HttpServer? = null
    val direccion: String get() = "http://127.0.0.1:${http!!.address.port}"

    /** Arranca en 127.0.0.1; el puerto 0 toma uno libre. */
    fun arrancar(puerto: Int = 0): ServidorNodo = apply {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0).apply {
            createContext("/api/terminal/") { ex -> try { responder(ex) } finally { ex.close() } }
            start()
        }
    }

    fun parar() = http?.stop(0)

    private fun responder(ex: HttpExchange) {
        val ruta = ex.requestURI.path.removePrefix("/api/terminal/")
        val cuerpo = ex.requestBody.readBytes().decodeToString()
            .let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        val (codigo, respuesta) = when {
            ex.requestMethod == "POST" && ruta == "vincular" -> 200 to vincular(cuerpo)
            ex.requestHeaders.getFirst("X-Terminal-Token") !in tokens -> 401 to error("Token de terminal no válido")
            ex.requestMethod == "GET" -> 200 to (consultar(ruta) ?: return enviar(ex, 404, error("No encontrado")))
            ex.requestMethod == "POST" -> 200 to (registrar(ruta, cuerpo) ?: return enviar(ex, 404, error("No encontrado")))
            else -> 405 to error("Método no permitido")
        }
        enviar(ex, codigo, respuesta)
    }

    private fun enviar(ex: HttpExchange, codigo: Int, respuesta: JsonObject) {
        val bytes = respuesta.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun vincular(cuerpo: JsonObject): JsonObject {
        val digitos = { s: String? -> s.orEmpty().filter(Char::isDigit) }
        if (digitos(cuerpo.texto("codigo")) != digitos(codigoActivacion)) return error("Código de activación no válido")
        val token = UUID.randomUUID().toString().also { tokens += it }
        return ok(buildJsonObject {
            put("token", token)
            put("id", terminal.entero("id"))
            put("nombre", terminal.texto("nombre"))
            put("sede", terminal.texto("sede"))
        })
    }

    private fun consultar(ruta: String): JsonObject? = when {
        ruta == "config" -> ok(terminal.getValue("config"))
        ruta == "empleados" -> ok(lista(empleados.map { e ->
            JsonObject(e.filterKeys { it in setOf("id", "nombre", "apellidos", "codigo_zk", "departamento") })
        }))
        ruta == "descriptores" -> ok(lista(empleados.mapNotNull { e ->
            val cara = caras[e.entero("id")] ?: return@mapNotNull null
            JsonObject(e.filterKeys { it in setOf("id", "nombre", "apellidos") } + ("descriptor" to JsonPrimitive(cara)))
        }))
        ruta == "telefono-emergencia" -> ok(buildJsonObject { put("telefono", terminal.texto("telefono_emergencia")) })
        ruta == "fichajes-hoy" -> ok(lista(fichajes.filter { it.momento.toLocalDate() == LocalDateTime.now().toLocalDate() }
            .map { f ->
                val e = empleado(f.idEmpleado)
                buildJsonObject {
                    put("hora", f.momento.format(HHMM)); put("tipo", f.tipo)
                    put("nombre", e?.texto("nombre")); put("apellidos", e?.texto("apellidos"))
                }
            }))
        ruta.startsWith("ultimo-fichaje/") -> {
            val id = ruta.substringAfter('/').toIntOrNull()
            val ultimo = fichajes.lastOrNull { it.idEmpleado == id }
            ok(ultimo?.let { buildJsonObject { put("tipo", it.tipo) } } ?: JsonNull)
        }
        else -> null
    }

    private fun registrar(ruta: String, c: JsonObject): JsonObject? {
        if (ruta == "verificar-pin-admin")
            return if (c.texto("pin") == terminal.texto("pin_admin")) ok(JsonNull) else error("PIN incorrecto")
        val id = c.entero("id_empleado")
        val emp = empleado(id) ?: return if (ruta in RUTAS_EMPLEADO) error("Empleado no encontrado") else null
        return when (ruta) {
            "fichar" -> {
                val tipo = c.texto("tipo")
                if (tipo !in TIPOS) return error("Tipo de fichaje no válido")
                val uuid = c.texto("uuid") ?: return error("Falta el uuid")
                // Un reintento con el mismo uuid no duplica el fichaje.
                if (fichajes.none { it.uuid == uuid }) {
                    val momento = c.texto("momento")?.let { LocalDateTime.parse(it, SELLO) } ?: LocalDateTime.now()
                    fichajes += Fichaje(id!!, tipo!!, c.texto("lugar"), uuid, momento)
                }
                ok(JsonNull)
            }
            "validar-pin" -> {
                val tipo = c.texto("tipo")
                if (tipo !in TIPOS) return error("Tipo de fichaje no válido")
                if (c.texto("pin") != emp.texto("pin")) return error("PIN incorrecto")
                val ahora = LocalDateTime.now()
                fichajes += Fichaje(id!!, tipo!!, c.texto("lugar"), UUID.randomUUID().toString(), ahora)
                ok(buildJsonObject { put("tipo", tipo); put("hora", ahora.format(HHMM)) })
            }
            "registrar-error" -> {
                errores += ErrorFichaje(id!!, c.texto("tipo"), c.texto("motivo") ?: return error("Falta el motivo"))
                ok(JsonNull)
            }
            "registrar-cara" -> {
                caras[id!!] = c.texto("descriptor")?.takeIf { it.isNotBlank() } ?: return error("Falta el descriptor")
                ok(JsonNull)
            }
            else -> null
        }
    }

    private fun empleado(id: Int?) = empleados.firstOrNull { it.entero("id") == id }

    companion object {
        private val TIPOS = setOf("entrada", "salida")
        private val RUTAS_EMPLEADO = setOf("fichar", "validar-pin", "registrar-error", "registrar-cara")
        private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
        private val SELLO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        private fun ok(datos: JsonElement) = buildJsonObject { put("ok", true); put("datos", datos) }
        private fun error(mensaje: String) = buildJsonObject { put("ok", false); put("error", mensaje) }
        private fun lista(elementos: List<JsonElement>) = kotlinx.serialization.json.JsonArray(elementos)
        private fun JsonObject.texto(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.entero(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    }
}
