// Stand-in for the SDK manager's map reload task (named after the decompiled anonymous class the
// position provider creates). Map content comes from the SDK core's content download, which is not
// rebuilt, so there is nothing to reload and the manager's map list stays as it is.
package com.elderex.indoorlocation.implementation;

final class ElderexIndoorLocationManager$5 implements Runnable {
    ElderexIndoorLocationManager$5(ElderexIndoorLocationManager manager) {
    }

    @Override
    public void run() {
    }
}
