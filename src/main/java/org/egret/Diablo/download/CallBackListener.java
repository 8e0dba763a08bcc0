/*
 * Receives download progress and completion events from DownLoadTool's background thread.
 */
package org.egret.Diablo.download;

public interface CallBackListener {
    //下载进度：已读字节数、总字节数、百分比
    void UpdateProgress(long bar, long max, int progress);

    //下载完成，开始解压
    void CallBack(int i, Object object);
}
