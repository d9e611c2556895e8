/*
 * Runs a self-update flow: it asks for runtime permissions, fetches terms text from a server and
 * shows it in a dialog, and once the user agrees it asks the server for the latest version. If the
 * server's version string differs from the installed versionName, DownloadTask downloads the
 * archive the server names into GalleVel/apk on external storage. When progress reaches 100 it
 * unzips the archive on the UI thread, and if exactly one file came out it passes that file to the
 * package installer through a FileProvider URI. The direct path in onCreate and the permission
 * callback both run checkApkDirectory and then checkTerms, and all network requests go through one
 * Volley queue. The static location field and the installApkFile field carry the server's file
 * name and the downloaded archive path from the update response into DownloadTask and unzip.
 */
package kr.co.gallevel.fms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    //서버에서 받은 FMS 파일 위치
    public static String location;

    /**
     * Single Volley queue for the terms and version requests; it is null until onCreate builds it,
     * so checkTerms and checkUpdate must not run before that.
     */
    private RequestQueue mQueue;
    /**
     * Holds the downloaded archive's path, set by DownloadTask before the download starts and
     * opened by unzip as the zip source.
     */
    private String installApkFile = "";
    /**
     * Stays null until checkApkDirectory finds external storage mounted, and goes back to null if
     * the folder cannot be created.
     */
    private String apkDir = null;
    /**
     * Base API address; checkTerms appends Term and checkUpdate appends Version.
     */
    private String url = "http://appserver.example/api/";

    /**
     * Chunk size for the download loop and extractFile; unzip uses its own 2048-byte buffer.
     */
    private int BUFFER_SIZE = 4096;
    private String PROVIDER_PATH= ".provider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //로그 기록 저장 하기
        saveLogcatToFile(this);

        // Built before the permission branch, because the no-prompt path calls checkTerms right
        // away and that method enqueues on this queue.
        mQueue = Volley.newRequestQueue(this);
        //권한 목록
        String[] permissions = new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE
        };
        //해당 권한에 대한 버전 체크
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(permissions)){
            // This branch starts nothing else. The flow goes on only from
            // onRequestPermissionsResult when every result is granted, so after a denial the terms
            // and update steps never run.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else{
            //해당 버전이 23보다 낮거나 권한이 이미 설정 되어있은 경우
            checkApkDirectory(); //디렉토리 설정
            checkTerms();    //FMS 약관 체크
        }

        // The terms request is only queued by this point, and Volley delivers its response later
        // on the main thread, so the dialog opens over this layout.
        setContentView(R.layout.activity_main);
    }

    //권한 체크하기
    public boolean hasPermissions(@NonNull String[] permissions) {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // checking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("FMS", "hasPermissions false: " + permission);
                    // Stops at the first missing permission, so later ones are neither checked nor
                    // logged.
                    return false;
                } else {
                    Log.d("FMS", "hasPermissions true: " + permission);
                }
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //requestCode는 권한 체크에 대한 상수값
        boolean bGrant = true;
        // Walks the results in step with the permissions, and one denial skips the setup. If the
        // request was interrupted and both arrays are empty, the loop does not run and bGrant
        // stays true.
        for (int i = 0; i < permissions.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                bGrant = false;
                Log.d("FMS", "Error: " +grantResults[i]);
                break;
            }
        }

        if(bGrant){
            checkApkDirectory();    //APK 디렉토리 경로 만들기
            checkTerms(); //약관 동의 확인 하고 나서 업뎃 체크 하기
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    //FMS 다운로드 하기 전에 APK를 저장 하기 위한 디렉토리 생성
    private  boolean checkApkDirectory() {
        // Becomes true only when mkdirs creates the folder, or when the check is skipped because
        // apkDir is already set or storage is not mounted.
        boolean result = false;
        //외부 저장소 마운트 되었는지 확인
        if(apkDir == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String cardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // 기기 외부 저장소의 하위 디렉토리로 APK는 저장됨
            apkDir = cardPath + "/GalleVel/apk";
            File dir = new File(apkDir);    //디렉토리가 있는지
            //디렉토리가 없다면 만들기
            if(!dir.exists()){
                //만들기가 실패하면 null을 준다
                if(!dir.mkdirs()){
                    // Clearing the path lets a later call try again instead of keeping a folder
                    // that does not exist.
                    apkDir = null;
                } else {
                    result = true;
                }
            }
        } else{
            result = true;
        }

        return result;
    }

    //약관 동의 페이지 체크
    public void checkTerms() {
        // GET to the base URL plus Term; the body is expected to be JSON whose Term string holds
        // HTML for the dialog.
        String checkTermUrl = url + "Term";

        StringRequest checkTermRequest = new StringRequest(StringRequest.Method.GET, checkTermUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // When the body is the literal text null, this starts a new MainActivity
                        // on top of this one, whose onCreate repeats the permission check and the
                        // terms request.
                        if(response.equals("null") || response == null){
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String terms = jsonObject.getString("Term");
                                Log.d("FMS", "Terms: " + terms);
                                // This is the only path that leads on to checkUpdate, through the
                                // dialog's agree button; a parse or network error just logs and
                                // the flow ends.
                                showTermsDialog(terms);
                            } catch (JSONException e) {
                                Log.d("FMS", "checkTerms Error: " + e.toString());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("FMS", "checkTerms Error: " + error.toString());
            }
        });

        mQueue.add(checkTermRequest);

    }

    //업데이트 체크
    public void checkUpdate() {
        // POST to Version with the form field isUsed=true, which Volley takes from getParams and
        // sends as a URL-encoded body.
        String checkUpdateUrl = url + "Version";

        StringRequest checkUpdateRequest = new StringRequest(StringRequest.Method.POST, checkUpdateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //서버에서 넘어온 데이터가 없는경우
                        if(response.equals("null") || response == null){
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                location = jsonObject.getString("Location");
                                //다운로드 하고 풀었을 때 JSONObject를 만들어 파싱 해서 더 필요한 정보
                                String notes = jsonObject.getString("Notes");
                                boolean isForced = jsonObject.getBoolean("IsForced");
                                String version = jsonObject.getString("Version");

                                try {
                                    //실제 App의 버전을 확인 해 보자
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    // This is an exact string compare with the server's Version,
                                    // so 1.2 against 1.2.0 counts as different and starts a
                                    // download.
                                    String verName = pInfo.versionName;
                                    //이미 서버의 버전이라면 받지 않는다
                                    if(version.equals(verName)) {
                                        // When the versions match nothing else happens and no
                                        // message is shown.
                                        return;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {}

                                //AsyncTask로 백그라운드에서 다운로드 하기
                                String appUrl = "http://appserver.example/FMS/" + location;
                                // If the package lookup failed, the compare was skipped and the
                                // download goes ahead.
                                DownloadTask downloadTask = new DownloadTask(MainActivity.this, appUrl, location);
                                // doInBackground runs on a worker thread; progress, unzip and
                                // install come back on the UI thread through publishProgress.
                                downloadTask.execute();

                            } catch (JSONException e) {
                                Log.d("FMS", "checkUpdate Error: " + e.toString());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("FMS", "checkUpdate Error: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("isUsed", "true");

                return params;
            }
        };

        mQueue.add(checkUpdateRequest);
    }

    //약관 동의를 받기 위해 띄워줄 Dialog 창
    private void showTermsDialog(String terms) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_terms, null);

        dialogBuilder.setView(dialogView);

        TextView termContent = dialogView.findViewById(R.id.dialog_term);
        // The Html.fromHtml form that takes flags exists from API 24, so older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            termContent.setText(Html.fromHtml(terms));
        }else{
            termContent.setText(Html.fromHtml(terms,Html.FROM_HTML_MODE_LEGACY));
        }

        dialogBuilder.setTitle("FMS 약관");

        // Back presses and outside taps do not close the dialog, so the user must press agree or
        // cancel.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                checkUpdate();
            }
        });

        // Cancel only closes the dialog; no update check is made for this run of the activity.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        dialogBuilder.setCancelable(false);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    //디렉토리에 파일이 다운로드 되었다면 압축 풀기
    private void unzip(String _zipFile, String _targetLocation, String _targetUnzip) {
        // Any exception, including a failed outside-target check, lands in the catch at the end
        // and is only logged. Files already written stay in place and no install starts.
        try {
            String filename = "";
            // Counts regular files written; directory entries and entries whose old copy could not
            // be deleted are not counted.
            float num = 0;
            float size = 0;
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);

            ZipEntry ze = null;
            // 해당 디렉토리 경로 설정을 여기서 설정해야 탐색기에 zip file을 풀었을 때 접근가능
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String SD_DIR_NEW = sdCardPath + "/GalleVel/apk/" + _targetUnzip;
            while((ze = zin.getNextEntry()) != null){

                // Example: an entry named ../x.apk resolves outside _targetLocation and fails the
                // prefix check. The added separator also rejects a sibling folder such as apk2
                // that merely starts with the same letters.
                File entryFile = new File(_targetLocation +"/" + ze.getName());
                //대상 디렉토리 밖으로 풀리는 항목은 풀지 않는다
                if(!entryFile.getCanonicalPath().startsWith(new File(_targetLocation).getCanonicalPath() + File.separator)){
                    throw new IOException("Zip entry outside " + _targetLocation + ": " + ze.getName());
                }
                // Updated for every entry, so after the loop it holds the path of the last entry
                // read, and that path is what installAPK receives.
                filename = _targetLocation +"/" + ze.getName();
                //파일이 없거나 지난번 파일을 지웠다면 zip 풀기
                if(!entryFile.exists() || entryFile.delete()){
                    if(ze.isDirectory()){
                        entryFile.mkdirs();
                    } else{
                        int count;
                        byte[] buffer = new byte[2048];

                        FileOutputStream fout = new FileOutputStream(entryFile);
                        BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);

                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not at the end of the whole archive.
                        while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
                            bufferOut.write(buffer, 0, count);
                        }

                        zin.closeEntry();
                        bufferOut.flush();
                        bufferOut.close();
                        num+=1;
                    }
                }
            }
            zin.close();
            Log.d("zip progress: ", String.valueOf(size));
            //압축 해제된 APK 설치
            if(num==1) {
                installAPK(filename);
            }
        }catch (Exception e){
            Log.e("ERROR: ", e.toString());
        }
    }


    // 실제로 파일 추출하는 메소드
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Copies the rest of the current entry to filePath in BUFFER_SIZE chunks. It does not move
        // to another entry, so the caller goes on with getNextEntry.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] byteIn = new byte[BUFFER_SIZE];
        int read = 0;
        while ((read = zipIn.read(byteIn)) != -1) {
            bos.write(byteIn, 0, read);
        }
        bos.close();
    }

    // APK 설치하기!!
    private void installAPK(String installApkFile){
        //새로 다운받은 앱 파일을 지정
        File f = new File(installApkFile);

        //기존 it 이였지만 FileProvider를 사용하려면 Uri파일로 넣어야한다.
        Uri downloaded_apk = getFileUri(this, f);

        // ACTION_VIEW with the package-archive MIME type opens the system installer on the content
        // URI.
        Intent it = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(downloaded_apk, "application/vnd.android.package-archive");

        // Without this read grant the installer could not open the FileProvider URI.
        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //알 수 없는 출처의 앱이 아님을 표시
        it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        startActivity(it);
    }

    //다운로드 다된 APK 설치하기 위해 파일에 접근하려면 FileProvider가 필요하다!
    private Uri getFileUri(Context context, File file){
        // The authority must match a provider declared for the app, here the package name plus
        // .fileprovider. getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths, and unzip's catch then logs it.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".fileprovider", file);
    }

    /**
     * Starts a separate logcat process, limited to this app's pid, that keeps writing to a
     * timestamped file in the external cache directory. exec returns at once, and the process is
     * neither waited on nor stopped here.
     */
    static public void saveLogcatToFile(Context context) {

        String fileName = "logcat_" + System.currentTimeMillis() + ".txt";
        File outputFile = new File(context.getExternalCacheDir(), fileName);

        try{
            int pid = android.os.Process.myPid();

            String command = "logcat --pid=" + pid + " -f";
            Runtime.getRuntime().exec(command + " " + outputFile.getAbsolutePath());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Inner, non-static class, so it can set the activity's installApkFile and call unzip; it
     * keeps the activity context for the progress dialog.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context mContext;
        private String sUrl, fileName, sdCardPath;
        private File saveTo;
        private ProgressDialog progress;

        /**
         * Arguments passed to execute are ignored; all inputs come in through this constructor.
         */
        public DownloadTask(Context context, String sUrl, String fileName) {
            this.mContext = context;
            this.sUrl = sUrl;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //ProgressDialog를 생성해 다운로드가 되고있음을 표시해 주도록 한다.
            //Dialog Box를 수평으로 바꿔서 정확한 수치를 보여지게 해야함
            progress = new ProgressDialog(mContext);
            progress.setMessage("FMS 다운로드 중...");
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progress.setCancelable(false);
            //수평으로 변경하기
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // 해당 디렉토리 경로 설정을 여기서 설정해야 탐색기에 zip file을 풀었을 때 접근가능
            sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            sdCardPath = sdCardPath + "/GalleVel/apk/";
            File file = new File(sdCardPath);
            // Set before the download so onProgressUpdate can hand it to unzip; sdCardPath ends
            // with a slash, so the two simply join.
            installApkFile = sdCardPath+fileName;

            URL downUrl;
            saveTo = new File(file, fileName);

            try {
                downUrl = new URL(sUrl);

                URLConnection conn = downUrl.openConnection();
                conn.connect();

                // getContentLength returns -1 when the server sends no length, which switches to
                // the fallback after the loop.
                final int fileLength = conn.getContentLength();
                InputStream is = new BufferedInputStream(conn.getInputStream());

                OutputStream os = new FileOutputStream(saveTo);
                byte data[] = new byte[BUFFER_SIZE];
                long totalDownloaded = 0;
                int count;

                while ((count = is.read(data)) != -1) { //bytes
                    totalDownloaded += count;

                    //100이 되면 압축을 풀기 때문에 먼저 파일에 쓴다
                    os.write(data, 0, count);

                    // publishing the progress, when the server gives the length
                    if(fileLength > 0) {
                        // Integer percent of bytes so far. With 200000 bytes, 199999 gives 99, so
                        // 100 is published only after the last chunk has been written.
                        publishProgress((int) (totalDownloaded * 100 / fileLength));
                    }
                }
                os.flush();
                os.close();
                is.close();
                //길이를 모르면 다 받은 뒤에 100
                if(fileLength <= 0) {
                    // Without a known length the bar jumps from 0 to 100 here, once the file is
                    // fully written and closed.
                    publishProgress(100);
                }

            } catch (MalformedURLException e) {
                Log.d("FMS", "MalformedURLException: " + e.toString());
            } catch (IOException e) {
                Log.d("FMS", "IOException: " + e.toString());
            }

            // The result is always null, and onPostExecute does not read it.
            return null;
        }

        //UI Thread에서 나타내 한다.
        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("FMS", "progress: " + values[0]);
            // Runs on the UI thread, so unzip and the install intent also run there.
            progress.setProgress(values[0]);

            // A download that fails never reaches 100, so nothing is unzipped and only the dialog
            // closes.
            if(values[0] == 100){
                unzip(installApkFile, sdCardPath, fileName);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs after doInBackground returns, whether the download worked or not.
            progress.dismiss();
        }
    }

}
