/*
 * Run one second after an exit broadcast, it tells the receiver's service to send onUnbind with an
 * empty payload.
 */
package com.belmeno.tgpa.bgdownload.core;

class UnbindNotifyTask implements Runnable {

    final ExitReceiver receiver;

    UnbindNotifyTask(ExitReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.service.notifyPreDownloadCallback("onUnbind", "");
    }
}
