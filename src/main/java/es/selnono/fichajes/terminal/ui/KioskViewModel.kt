/*
 * Runs a clock-in kiosk as a screen state machine held in Compose state that the UI reads and only
 * this class writes. cargar() fills the employee, face-descriptor and emergency-phone data from
 * Api. The user goes from INICIO to IDENTIFICAR to ACCION, then to CAMARA, or to PIN after a
 * failed face check, and ends on RESULTADO, which returns to INICIO after a delay. Network calls
 * run in viewModelScope and write their results back into this state. Until cargar() succeeds, the
 * employee list stays empty, so no number or name search finds anyone.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import es.selnono.fichajes.terminal.Prefs
import es.selnono.fichajes.terminal.data.Api
import es.selnono.fichajes.terminal.data.Descriptor
import es.selnono.fichajes.terminal.data.Empleado
import es.selnono.fichajes.terminal.data.Rs
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Estado y flujo del terminal kiosco. */
class KioskViewModel : ViewModel() {

    var empleados by mutableStateOf<List<Empleado>>(emptyList()); private set
    private var descriptores by mutableStateOf<List<Descriptor>>(emptyList())
    /** Teléfono de emergencia obtenido del servidor. */
    var telefonoEmergencia by mutableStateOf("")
        private set
    var versionServidor by mutableStateOf<String?>(null); private set

    var pantalla by mutableStateOf(Pantalla.INICIO); private set
    var empSeleccionado by mutableStateOf<Empleado?>(null); private set
    var accion by mutableStateOf<String?>(null); private set
    var codigoIntro by mutableStateOf(""); private set
    var errorIdent by mutableStateOf(""); private set
    var bloqueoEntrada by mutableStateOf(false); private set
    var bloqueoSalida by mutableStateOf(false); private set

    var resTipo by mutableStateOf(TipoResultado.ENTRADA); private set
    var resNombre by mutableStateOf(""); private set
    var resHora by mutableStateOf(""); private set

    /**
     * True only when a downloaded descriptor has this employee id. elegirAccion uses it to choose
     * between the camera and an error.
     */
    fun tieneCara(id: Int) = descriptores.any { it.id == id }

    /**
     * The three requests run one after another in a single coroutine. A non-Ok reply leaves that
     * field as it was, so a failed reload keeps the previous data.
     */
    fun cargar() {
        viewModelScope.launch {
            (Api.empleados() as? Rs.Ok)?.let { empleados = it.datos }
            (Api.descriptores() as? Rs.Ok)?.let { descriptores = it.datos }
            (Api.telefonoEmergencia() as? Rs.Ok)?.let { telefonoEmergencia = it.datos.telefono }
        }
    }

    // ── navegación ──
    fun irInicio() {
        empSeleccionado = null; accion = null
        codigoIntro = ""; errorIdent = ""; pantalla = Pantalla.INICIO
    }

    fun irIdentificar() {
        codigoIntro = ""; errorIdent = ""; pantalla = Pantalla.IDENTIFICAR
    }

    // ── teclado de número de ficha ──
    fun teclaFicha(t: String) {
        // Any key clears the previous error. "ok" validates at once and reports a miss. "borrar"
        // drops one digit. Any other key is appended only while the code is shorter than 6 digits.
        errorIdent = ""
        if (t == "ok") { validarCodigo(false); return }
        // Deleting down to 4 or more digits also re-runs the silent validation. For example,
        // typing 1, 2, 3, 4 checks "1234" quietly, and if nothing matches the user can keep typing
        // up to 6 digits.
        if (t == "borrar") codigoIntro = codigoIntro.dropLast(1)
        else if (codigoIntro.length < 6) codigoIntro += t
        // Auto-validar en cuanto hay 4 o más dígitos. Codigos más cortos requieren
        // pulsar OK.
        if (codigoIntro.length >= 4) validarCodigo(true)
    }

    /** Empleado cuyo código ZK numérico coincide con la entrada. */
    private fun empleadoPorCodigo(cod: String): Empleado? {
        // Codes are compared as integers, so "0042" matches a codigo_zk of "42". Non-numeric input
        // matches nothing, and when codes repeat the first employee in the list wins.
        val n = cod.toIntOrNull() ?: return null
        return empleados.firstOrNull { it.codigo_zk?.toIntOrNull() == n }
    }

    private fun validarCodigo(silencioso: Boolean) {
        // Pressing OK with no digits does nothing and shows no error.
        if (codigoIntro.isEmpty()) return
        val emp = empleadoPorCodigo(codigoIntro)
        when {
            emp != null -> seleccionar(emp.id)
            // In silent mode a miss keeps the digits so more can be typed.
            silencioso -> return // el código se completa después
            else -> { errorIdent = "Número de ficha no encontrado"; codigoIntro = "" }
        }
    }

    /** Búsqueda por nombre para el kiosco (máx 5). */
    fun buscarPorNombre(txt: String): List<Empleado> {
        val q = txt.lowercase().trim()
        // Queries shorter than 2 characters after trimming return nothing. Longer ones do a
        // case-insensitive substring match and keep the first 5 in list order.
        if (q.length < 2) return emptyList()
        return empleados.filter { it.nombreCompleto.lowercase().contains(q) }.take(5)
    }

    /** Selecciona un empleado, consulta su último fichaje y decide qué botones habilitar. */
    fun seleccionar(id: Int) {
        // An unknown id is ignored and the screen stays the same.
        val emp = empleados.firstOrNull { it.id == id } ?: return
        empSeleccionado = emp
        // Both buttons are enabled until the reply arrives. A failed request leaves them enabled.
        bloqueoEntrada = false; bloqueoSalida = false
        pantalla = Pantalla.ACCION
        viewModelScope.launch {
            val ult = (Api.ultimoFichaje(id) as? Rs.Ok)?.datos
            // A late reply for an employee no longer selected changes nothing.
            if (empSeleccionado?.id != id) return@launch
            // Only the last punch's type blocks repeating it. "entrada" blocks a second entry,
            // "salida" blocks a second exit, and any other value blocks neither.
            when (ult?.tipo) {
                "entrada" -> bloqueoEntrada = true
                "salida" -> bloqueoSalida = true
            }
        }
    }

    fun elegirAccion(tipo: String) {
        // The action is stored even when no employee is selected.
        accion = tipo
        val emp = empSeleccionado ?: return
        if (tieneCara(emp.id)) pantalla = Pantalla.CAMARA
        else {
            // The error screen shows the short name. The error is also logged to the server in the
            // background.
            resultado(emp.nombre, TipoResultado.ERROR, "Registra tu cara primero")
            viewModelScope.launch { Api.registrarError(emp.id, tipo, "Sin cara registrada") }
        }
    }

    /** Cara verificada por la cámara: se ficha directo. */
    fun verificado() = hacerFichaje()

    fun camaraFallo() {
        val emp = empSeleccionado ?: return
        // accion may still be null here. The screen switches to PIN without waiting for the log
        // call.
        viewModelScope.launch { Api.registrarError(emp.id, accion, "Cara no reconocida") }
        pantalla = Pantalla.PIN
    }

    fun cancelarCamara() = irInicio()

    private fun hacerFichaje() {
        val emp = empSeleccionado ?: return
        val tipo = accion ?: return
        // The displayed time is taken before the request. The stamp sent to the server is read
        // separately, with seconds.
        val hora = LocalDateTime.now().format(HHMM)
        viewModelScope.launch {
            // A new random UUID is generated on each call.
            val rs = Api.fichar(
                emp.id, tipo,
                nombreTerminal, UUID.randomUUID().toString(),
                LocalDateTime.now().format(SELLO),
            )
            when (rs) {
                is Rs.Ok -> resultado(emp.nombreCompleto, tipoDe(tipo), hora)
                else -> resultado(emp.nombre, TipoResultado.ERROR,
                    (rs as? Rs.ErrorServidor)?.mensaje ?: "Error al fichar")
            }
        }
    }

    /** Valida el PIN contra el servidor; si falla, pasa el mensaje de error a [onError]. */
    fun validarPin(pin: String, onError: (String) -> Unit) {
        // With no employee or action selected it returns without calling onError.
        val emp = empSeleccionado ?: return
        val tipo = accion ?: return
        viewModelScope.launch {
            when (val rs = Api.validarPin(emp.id, pin, tipo, nombreTerminal)) {
                is Rs.Ok -> {
                    val h = rs.datos.hora
                    // Server time is preferred; a blank value falls back to the local clock.
                    val hora = if (h.isBlank())
                        LocalDateTime.now().format(HHMM) else h
                    resultado(emp.nombreCompleto, tipoDe(tipo), hora)
                }
                is Rs.ErrorServidor -> onError(rs.mensaje)
                is Rs.ErrorRed -> onError("Sin conexión")
            }
        }
    }

    private fun tipoDe(t: String) =
        if (t == "entrada") TipoResultado.ENTRADA else TipoResultado.SALIDA

    /**
     * The fields are set before the screen switches, so RESULTADO never shows stale values.
     */
    private fun resultado(nombre: String, tipo: TipoResultado, hora: String) {
        resNombre = nombre; resTipo = tipo; resHora = hora
        pantalla = Pantalla.RESULTADO
        viewModelScope.launch {
            delay(3500)
            // If the user has already left RESULTADO, the timer does not change the screen.
            if (pantalla == Pantalla.RESULTADO) irInicio()
        }
    }

    /**
     * Any non-Ok reply, network failures included, counts as a rejected PIN.
     */
    suspend fun comprobarPinAdmin(pin: String): Boolean =
        Api.verificarPinAdmin(pin) is Rs.Ok

    /** Abre la pantalla de registro de cara. */
    fun abrirRegistro() { pantalla = Pantalla.REGISTRO }

    /** Recarga los datos y vuelve al inicio desde la pantalla de registro. */
    fun cerrarRegistro() { cargar(); irInicio() }

    /**
     * The reply is passed to the caller unchanged. The local descriptors are refreshed only by
     * cerrarRegistro.
     */
    suspend fun guardarCara(idEmpleado: Int, descriptor: String, foto: String): Rs<String> =
        Api.registrarCara(idEmpleado, descriptor, foto)

    fun resetTerminal() = Prefs.desvincular()

    /**
     * Falls back to "Terminal" when Prefs holds no name. This value is sent with every punch and
     * PIN check.
     */
    val nombreTerminal: String get() = Prefs.nombreTerminal ?: "Terminal"
    val sede get() = Prefs.sede

    companion object {
        /**
         * 24-hour hour and minute, for example 08:05.
         */
        private val HHMM = java.time.format.DateTimeFormatter.ofPattern("HH:mm", Locale("es", "ES"))
        /** Fecha y hora local del fichaje que se envía al servidor. */
        private val SELLO = java.time.format.DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm:ss", Locale("es", "ES"))
    }
}
