/*
 * Kiosk shows one full-screen view chosen by the view model's pantalla value and wires each view's
 * callbacks to KioskViewModel methods, so navigation state lives in the view model. Only the admin
 * overlay's visibility is kept locally. Data loading starts once when the composable first
 * appears.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/** Orquestador del kiosk: elige la pantalla según el estado del [KioskViewModel] y superpone el
 *  panel de administrador. */
@Composable
fun Kiosk(onDesvincular: () -> Unit) {
    // viewModel() returns the same instance across recompositions, so screen and selection state
    // survive redraws.
    val vm: KioskViewModel = viewModel()
    // The Unit key runs cargar once when Kiosk enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.cargar() }
    // The flag is local and survives recompositions, but it resets to false if Kiosk leaves
    // composition.
    var showAdmin by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        when (vm.pantalla) {
            Pantalla.INICIO -> InicioScreen(
                empresa = vm.sede ?: vm.nombreTerminal,
                nombreTerminal = vm.nombreTerminal,
                version = vm.versionServidor,
                onFichar = vm::irIdentificar,
                onAdmin = { showAdmin = true },
            )
            Pantalla.IDENTIFICAR -> IdentificarScreen(vm = vm, onVolver = vm::irInicio)
            // With no selected employee, the elvis branch starts an effect that goes back to
            // INICIO instead of drawing an empty screen.
            Pantalla.ACCION -> vm.empSeleccionado?.let { emp ->
                AccionScreen(
                    emp = emp,
                    tieneCara = vm.tieneCara(emp.id),
                    entradaRealizada = vm.bloqueoEntrada,
                    salidaRealizada = vm.bloqueoSalida,
                    onEntrada = { vm.elegirAccion("entrada") },
                    onSalida = { vm.elegirAccion("salida") },
                    onVolver = vm::irInicio,
                )
            } ?: LaunchedEffect(Unit) { vm.irInicio() }
            Pantalla.CAMARA -> {
                val emp = vm.empSeleccionado; val acc = vm.accion
                // The camera needs both an employee and an action. The label uppercases the
                // action, so "entrada" shows as "ENTRADA".
                if (emp != null && acc != null) {
                    CamaraScreen(
                        userInfo = "${emp.nombre} · ${acc.uppercase()}",
                        onVerificado = vm::verificado,
                        onFallo = vm::camaraFallo,
                        onAtras = vm::cancelarCamara,
                    )
                } else LaunchedEffect(Unit) { vm.irInicio() }
            }
            Pantalla.RESULTADO -> ResultadoScreen(
                tipo = vm.resTipo, nombre = vm.resNombre, hora = vm.resHora,
            )
            Pantalla.PIN -> {
                val emp = vm.empSeleccionado; val acc = vm.accion
                // PIN entry uses the same guard as the camera and returns to INICIO if either
                // value is missing.
                if (emp != null && acc != null) {
                    PinScreen(
                        empleadoAccion = "${emp.nombreCompleto} · ${acc.uppercase()}",
                        telefono = vm.telefonoEmergencia,
                        onValidar = vm::validarPin,
                        onCancelar = vm::irInicio,
                    )
                } else LaunchedEffect(Unit) { vm.irInicio() }
            }
            Pantalla.REGISTRO -> RegistroScreen(empleados = vm.empleados, onCerrar = vm::cerrarRegistro)
        }

        // Because it is drawn after the when inside the Box, the overlay paints on top of
        // whichever screen is active.
        if (showAdmin) {
            AdminOverlay(
                vm = vm,
                onRegistrar = { showAdmin = false; vm.abrirRegistro() },
                onReset = { showAdmin = false; vm.resetTerminal(); onDesvincular() },
                onCerrar = { showAdmin = false },
            )
        }
    }
}
