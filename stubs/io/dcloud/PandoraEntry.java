// Stand-in for the app runtime's entry Activity, which the runtime brings; no registry serves it.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
