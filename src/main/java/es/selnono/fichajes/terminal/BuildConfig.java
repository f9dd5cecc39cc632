package es.selnono.fichajes.terminal;

/**
 * Build config generado por Gradle.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.selnono.fichajes.terminal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.2.0";
  public static final String SERVIDOR_DEFECTO = "";
}
