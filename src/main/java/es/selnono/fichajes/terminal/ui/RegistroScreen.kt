/*
 * Shows a screen where an employee is picked from a dropdown, the front camera is previewed inside
 * a circle, and a button changes a status line. One composable keeps three remembered states:
 * whether the menu is open, the selected employee, and the message text. Picking a menu item sets
 * the selection and closes the menu. The camera is bound to the current lifecycle owner once the
 * camera provider is ready, and Volver just calls onCerrar.
 */
package es.selnono.fichajes.terminal.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import es.selnono.fichajes.terminal.data.Empleado

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistroScreen(empleados: List<Empleado>, onCerrar: () -> Unit) {
    var abierto by remember { mutableStateOf(false) }
    // Starts at the first employee, or null for an empty list. Because remember has no key, a
    // later change to empleados does not reset this value.
    var sel by remember { mutableStateOf(empleados.firstOrNull()) }
    var mensaje by remember { mutableStateOf("Elige empleado y pulsa Capturar") }

    Column(Modifier.fillMaxSize().background(bg), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().background(bgCard).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Registrar cara", color = texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Surface(onClick = onCerrar, shape = RoundedCornerShape(8.dp), color = bgCard, border = BorderStroke(1.dp, borde)) {
                Text("Volver", color = secundario, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp))
            }
        }
        HorizontalDivider(color = borde)

        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = it }, modifier = Modifier.widthIn(max = 300.dp)) {
                // The text is apellidos, a comma and nombre, or Sin empleados when sel is null. It
                // is read-only with an empty onValueChange, so it only serves as the anchor that
                // opens the menu.
                OutlinedTextField(
                    value = sel?.let { "${it.apellidos}, ${it.nombre}" } ?: "Sin empleados",
                    onValueChange = {}, readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                // The second argument is the dismiss callback, so tapping outside the open menu
                // closes it.
                ExposedDropdownMenu(abierto, { abierto = false }) {
                    empleados.forEach { e ->
                        DropdownMenuItem(
                            text = { Text("${e.apellidos}, ${e.nombre}") },
                            onClick = { sel = e; abierto = false },
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Preview compacto de la cámara frontal
            Box(Modifier.size(220.dp).clip(CircleShape).border(3.dp, borde, CircleShape), contentAlignment = Alignment.Center) {
                // Read here during composition because the factory lambda below is not composable.
                // The camera is bound to this owner, so it follows that owner's lifecycle.
                val owner = LocalLifecycleOwner.current
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).also { view ->
                            val future = ProcessCameraProvider.getInstance(ctx)
                            // The listener runs on the main executor after the provider future
                            // completes, so future.get() returns at once. CameraX expects binding
                            // on the main thread.
                            future.addListener({
                                val provider = future.get()
                                // Setting the surface provider sends the preview's frames into
                                // this PreviewView.
                                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                                try {
                                    // The provider is shared by the whole process, so any earlier
                                    // use cases are cleared before the front-camera preview is
                                    // bound.
                                    provider.unbindAll()
                                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview)
                                } catch (_: Exception) {}
                            }, ContextCompat.getMainExecutor(ctx))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            Spacer(Modifier.height(16.dp))
            // The minimum height keeps the space for this line reserved even when the message is
            // short.
            Text(mensaje, color = textoSec, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.heightIn(min = 20.dp))
            Spacer(Modifier.height(16.dp))
            // A click only replaces mensaje, and recomposition then shows the new text in the line
            // above. No image is taken here.
            Button(
                onClick = { mensaje = "El motor facial del aparato llega en la próxima versión; de momento registra la cara desde el panel web." },
                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = primario, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 14.dp),
            ) { Text("Capturar cara", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
