/*
 * Runs one request on a worker thread and hands a JSON answer, built from an asset text file, to a
 * ResponseListener. onPreExecute arms a timeout on a Handler. loadResponse picks the asset by
 * request code and, for codes 106 and 107, rewrites fields using ApiClient's static floor values.
 * handleResponse then disarms the timeout and routes the result's status to onSuccess or onError.
 * Those statics outlive each task, so a 106 call places the elevator that later 107 calls move.
 * ApiClient.status is shared with TimeoutRunnable, which sets it when the timeout fires.
 */
package com.jalveria.mop;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import static com.jalveria.mop.ApiClient.requestType;
import static com.jalveria.mop.ApiClient.destinationFloor;
import static com.jalveria.mop.ApiClient.elevatorPosition;
import static com.jalveria.mop.ApiClient.nextLanding;
import static com.jalveria.mop.ApiClient.sourceFloor;

/**
 * Answers the request code that ApiClient.requestType holds when the task is made, from text
 * files in the app assets rather than a server, and moves ApiClient's shared floor statics between
 * calls.
 */
class MockResponseTask extends AsyncTask<String, Integer, String> {


    /**
     * Handler() binds to the looper of the thread that builds the task, so the timeout runs there;
     * the same instance must both post and remove it.
     */
    private final Handler handler = new Handler();
    /**
     * One runnable per task, so removeCallbacks in handleResponse cancels exactly the timeout this
     * task posted.
     */
    private final Runnable timeoutTask = new TimeoutRunnable(this);
    /**
     * Read when the task is made, so a later request cannot change which answer this one gets.
     */
    private final int request = requestType;



    @Override
    protected String doInBackground(String... params) {
        // Runs on the AsyncTask worker thread, so the Thread.sleep calls in loadResponse delay
        // only this task.
        return loadResponse(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    @Override
    protected void onPreExecute() {
        // Arms the timeout before the work starts; if handleResponse has not removed it within
        // apiClient.timeoutMs, TimeoutRunnable reports error 2001.
        handler.postDelayed(timeoutTask, apiClient.timeoutMs);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with doInBackground's return value.
        handleResponse(result);
    }

    /**
     * Package-visible so TimeoutRunnable can reach the client's status and this listener.
     */
    final ApiClient apiClient;
    final ResponseListener responseListener;

    public MockResponseTask(ApiClient apiClient, ResponseListener responseListener) {
        super();
        this.apiClient = apiClient;
        this.responseListener = responseListener;
    }

    /**
     * Returns the asset text for the request code, or an empty string for an unknown code; params
     * are not read.
     */
    protected String loadResponse(String... params) {
        String response = "";
        InputStream inputStream = null;
        Log.v("zei", "  CURRENT REQUEST: "+request) ;
        // Cases 109 and 110 join every line of their file without separators, the others keep only
        // the first line, and an empty file makes readLine return null.
        switch (request) {
            case 111:
                try {
                    inputStream = apiClient.context.getAssets().open("get_version_secure_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    response = "";
                }
                break;
            case 108:
                try {
                    inputStream = apiClient.context.getAssets().open("get_version_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_version = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_version.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 109:
                try {
                    inputStream = apiClient.context.getAssets().open("get_mop_schema_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_mop_schema = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String line;
                    while (null != (line = in_get_mop_schema.readLine())){
                        response+=line;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 110:
                try {
                    inputStream = apiClient.context.getAssets().open("get_common_schema_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_common_schema = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String line;

                    while (null != (line = in_get_common_schema.readLine())){
                        response+=line;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 102:
                try {
                    inputStream = apiClient.context.getAssets().open("get_credentials_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_credentials = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_credentials.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    response = "";
                }
                break;
            case 103:
                try {
                    inputStream = apiClient.context.getAssets().open("get_group_configuration_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_group_configuration = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_group_configuration.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 104:
                try {
                    inputStream = apiClient.context.getAssets().open("get_access_configuration_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_access_configuration = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_access_configuration.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 105:
                try {
                    inputStream = apiClient.context.getAssets().open("get_state_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_state = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_state.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 106:

                try {
                    // Holds the answer two seconds, so a timeoutMs below 2000 lets the timeout
                    // fire first.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    Random random = new Random();
                    // Places the elevator on a random floor from 1 to 16 inclusive.
                    elevatorPosition = random.nextInt(16)+1;
                    nextLanding = elevatorPosition;
                    int min, max;
                    // Orders the elevator floor and sourceFloor so the range below is valid
                    // whichever is higher.
                    if(nextLanding < sourceFloor){
                         min = nextLanding ;
                         max = sourceFloor;
                    }else{
                        min = sourceFloor;
                        max = nextLanding ;
                    }
                    // Picks a stop between the two, inclusive; e.g. elevator at 12 and sourceFloor
                    // 4 give min 4, max 12, and nextInt(9)+4 yields 4 to 12.
                    nextLanding = random.nextInt(max - min + 1) + min ;
                    inputStream = apiClient.context.getAssets().open("destination_call_resp.text");

                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_destination_call = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_destination_call.readLine();
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject messageJsonObj = jsonObject.getJSONObject("message");
                    // A random id from 1 to 4, written as a string and only when the asset already
                    // has elevator_id.
                    int randomElevatorIdNumber = new Random().nextInt(4)+1 ;
                    if (messageJsonObj.has("elevator_id")) {
                        messageJsonObj.put("elevator_id",Integer.toString(randomElevatorIdNumber));
                    }
                    // When either floor is 9, guidance is 1 or 2 and one floor is bumped in the
                    // shared static too; e.g. source 9 to 20 gives guidance 1 and source_floor 10,
                    // while equal floors take the else branch.
                    if (sourceFloor==9 || destinationFloor==9) {
                        if (sourceFloor < destinationFloor) {
                            messageJsonObj.put("call_guidance", "1");
                            sourceFloor = sourceFloor + 1;
                            messageJsonObj.put("source_floor", sourceFloor);
                        } else {
                            messageJsonObj.put("call_guidance", "2");
                            destinationFloor = destinationFloor + 1;
                            messageJsonObj.put("destination_floor", destinationFloor);
                        }
                    } else {
                        if (sourceFloor < destinationFloor) {
                            // A trip crossing 31 gets guidance 3 and destination 31 in the
                            // response only; e.g. 20 to 40 answers 31 while the static stays 40,
                            // and a trip ending exactly on 31 is left as is.
                            if (sourceFloor<=31 && destinationFloor > 31) {
                                messageJsonObj.put("call_guidance", "3");
                                messageJsonObj.put("destination_floor", 31);
                            }
                        } else {
                            if (sourceFloor>=31 && destinationFloor < 31) {
                                messageJsonObj.put("call_guidance", "3");
                                messageJsonObj.put("destination_floor", 31);
                            }
                        }
                    }


                    // Reserializes the edited object; if parsing threw, response keeps the raw
                    // first line.
                    response = jsonObject.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 107:
                try {
                    inputStream = apiClient.context.getAssets().open("get_elevator_status_resp.text");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferedReader in_get_elevator_status = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    response = in_get_elevator_status.readLine();
                    JSONObject jsonObject = new JSONObject(response);
                    // Each status poll moves the elevator one floor toward sourceFloor; once there
                    // it stays put.
                    if(elevatorPosition !=sourceFloor){
                        if(elevatorPosition>sourceFloor){
                            elevatorPosition--;
                        }else{
                            elevatorPosition++;
                        }
                    }
                    // On reaching the chosen stop, the next landing becomes sourceFloor and the
                    // answer waits two seconds; from 12 with stop 8 and sourceFloor 4, polls
                    // report 11, 10, 9, then 8 with next landing 4.
                    if(elevatorPosition ==nextLanding){
                        nextLanding =sourceFloor;
                        Thread.sleep(2000);
                    }
                    JSONObject messageJsonObj = jsonObject.getJSONObject("message");
                    // Fields are replaced only when the asset already contains them, and are
                    // written as strings.
                    if (messageJsonObj.has("elevator_position")) {
                        messageJsonObj.put("elevator_position",Integer.toString(elevatorPosition));
                    }
                    if (messageJsonObj.has("next_landing")) {
                        messageJsonObj.put("next_landing",Integer.toString(nextLanding));
                    }
                    response = jsonObject.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Closes whichever asset stream a case opened, also when a later read or parse step threw.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }



    /**
     * Receives onProgressUpdate's values and does nothing with them.
     */
    protected void reportProgress(Integer... values){

    }

    protected void handleResponse(String result) {
        // Clears any earlier error or timeout code first, so a result arriving after the timeout
        // fired still reaches the listener.
        apiClient.status = 0;
        // Cancels this task's pending timeout; nothing happens if it already ran.
        handler.removeCallbacks(timeoutTask);
        // A result that is not valid JSON, or a non-integer status, throws JSONException and
        // neither listener method is called.
        try {
            JSONObject jsonObject = null;
            // Null or empty input, e.g. from an unknown request code, leaves jsonObject null.
            if (result != null && result.length() > 0) {
                jsonObject = new JSONObject(result);
            }
            Log.v("zei", " Resp Data:"+jsonObject);
            // Without an object or a status key the status stays 9999, so such results go to
            // onError(9999).
            int status = 9999;
            if (jsonObject != null && jsonObject.has("status")) {
                status = jsonObject.getInt("status");
            }

            // Only status 0 is success, and the listener gets the whole object, status included.
            if (status == 0) {
                responseListener.onSuccess(jsonObject);
            } else {
                responseListener.onError(status);
                // Leaves the failing code on the client until the next response or timeout
                // overwrites it.
                apiClient.status = status;
            }
        } catch (JSONException e) {
        }

    }
}
