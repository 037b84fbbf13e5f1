package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Part of the okhttputils stand-in (see OkHttpUtils): writes the body to dir/name and answers
 * that File.
 */
public abstract class FileCallBack extends Callback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            // Unlike okhttputils' FileCallBack, this copy reports no inProgress progress while
            // writing.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
