/*
 * Hosts the Flutter app as the activity the course widget launches.
 */
package cn.calvetra.destiny

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
