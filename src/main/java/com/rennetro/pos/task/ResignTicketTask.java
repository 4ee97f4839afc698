/*
 * Fetches the tickets that need re-signing for the session phone number and loads them into the
 * hosting list screen. requestResignTickets runs on the background thread. It posts the form
 * fields code and content, where content is the parameters as unencrypted JSON, and returns null
 * on success or a message otherwise. On success it also keeps the parsed list in parsedTickets.
 * onPreExecute shows a half-transparent, non-cancelable progress dialog, and onPostExecute
 * dismisses it and either toasts the message or refills the activity's ticketList and adapter.
 */
package com.rennetro.pos.task;

import com.rennetro.pos.AppConfig;
import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.activity.ResignTicketListActivity;
import com.rennetro.pos.adapter.ResignTicketAdapter;
import com.rennetro.pos.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class ResignTicketTask extends BaseTask
{
  /**
   * Created in onPreExecute and dismissed in onPostExecute; both steps are guarded by
   * showProgress, which stays true in this class.
   */
  private ProgressDialog progressDialog;
  private boolean showProgress = true;
  private ResignTicketListActivity activity12;
  /**
   * Written by the background step only on a "00" reply, then read by onPostExecute, which
   * AsyncTask runs after doInBackground has returned.
   */
  private List parsedTickets;

  public ResignTicketTask(ResignTicketListActivity listActivity)
  {
    super(listActivity);
    this.activity12 = listActivity;
  }

  // Returns null on success, otherwise the message to show.
  private String requestResignTickets()
  {
    LinkedHashMap params = new LinkedHashMap();
    // The returned instance is not used; the call comes before the static getPhoneNumber read on
    // the next line.
    SessionManager.getInstance(this.activity12);
    params.put("PHONENUMBER", SessionManager.getPhoneNumber());
    String content = NetworkUtil.toJsonString(params);
    ArrayList pairs = new ArrayList();
    BasicNameValuePair codePair = new BasicNameValuePair("code", "199029");
    pairs.add(codePair);
    BasicNameValuePair contentPair = new BasicNameValuePair("content", content);
    pairs.add(contentPair);
    // Starts as the network-error text, so an IOException, whose catch block is empty, returns
    // this message unchanged.
    String result = "网络连接出错，请检查您的网络";
    DefaultHttpClient client = new DefaultHttpClient();
    try
    {
      HttpPost post = new HttpPost("http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer");
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
      post.setEntity(entity);
      HttpResponse response = client.execute(post);
      int statusCode = response.getStatusLine().getStatusCode();

      if (statusCode == 200)
      {
        String encoding = "UTF-8";
        String body = EntityUtils.toString(response.getEntity(), encoding);
        JSONObject jsonObject = new JSONObject(body);
        // getString throws JSONException when RSPCOD is absent; the catch-all below turns that
        // into the same text onPostExecute shows for an empty list.
        Object codeValue = jsonObject.getString("RSPCOD").toString();
        String rspCode = (String) codeValue;
        String successCode = "00";
        if (!rspCode.equals(successCode))
        {
          String rspMsg = jsonObject.getString("RSPMSG").toString();
          result = rspMsg;
        }
        else
        {
          // null marks success for onPostExecute; if parseJsonLists then throws, the catch-all
          // overwrites this null with a message.
          result = null;

          List tickets = NetworkUtil.parseJsonLists(jsonObject);
          this.parsedTickets = tickets;
        }
      }
      else
      {
        result = "服务器异常";
      }
    }
    catch (ClientProtocolException e)
    {
      // Keeps the preset network-error text when the exception carries no message.
      String message = e.getMessage();
      if (message != null)
        result = message;
    }
    catch (IOException e)
    {
    }
    catch (Exception e)
    {
      // Any other failure, including JSON parsing, reports the same text that onPostExecute shows
      // for an empty ticket list.
      result = "暂无需重签的小票";
    }
    finally
    {
      // Runs on every path, so the client's connections are released after each request.
      client.getConnectionManager().shutdown();
    }
    return result;
  }

  @Override
  protected final Object doInBackground(Object... args)
  {
    return requestResignTickets();
  }

  @Override
  protected final void onPostExecute(Object resultObject)
  {
    // requestResignTickets returns only a String or null, so this cast holds.
    String str = (String) resultObject;
    super.onPostExecute(str);
    if (this.showProgress)
      this.progressDialog.dismiss();

    if (str != null)
    {
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, str, 1).show();
    }
    else
    {
      // The list is cleared and refilled in place rather than replaced, so an adapter already
      // bound to it shows the new rows after notifyDataSetChanged.
      if (this.activity12.ticketList != null)
      {
        this.activity12.ticketList.clear();
      }
      this.activity12.ticketList.addAll(this.parsedTickets);
      if (this.activity12.ticketList.size() == 0)
      {
        Toast.makeText(this.activity12, "暂无需重签的小票", 1).show();
      }
      // The first load creates the adapter over ticketList and binds it to the list view; later
      // loads only notify the existing adapter.
      if (this.activity12.adapter == null)
      {
        this.activity12.adapter = new ResignTicketAdapter(this.activity12, this.activity12.ticketList);
        this.activity12.listView.setAdapter(this.activity12.adapter);
        return;
      }

      this.activity12.adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    if (this.showProgress)
    {
      this.progressDialog = new ProgressDialog(this.activity);
      this.progressDialog.setMessage("请稍后...");
      this.progressDialog.setCancelable(false);
      Window window = this.progressDialog.getWindow();
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      // Alpha 0.5 makes the dialog window half transparent.
      layoutParams.alpha = 0.5F;
      window.setAttributes(layoutParams);
      this.progressDialog.show();
    }
  }
}
