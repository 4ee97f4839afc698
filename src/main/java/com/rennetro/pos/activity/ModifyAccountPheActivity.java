/*
 * Form for changing the phone number bound to an account. submit reads four text fields and checks
 * them. It then sends the old number, ID card, account number, password and new number as an
 * encrypted JSON string through ModifyPhoneTask.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.ModifyPhoneTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;
import com.rennetro.pos.util.Validator;
import com.rennetro.pos.util.crypto.CryptoHelper;
import com.rennetro.pos.util.crypto.Md5Util;

import java.util.LinkedHashMap;

/**
 * 修改账户绑定的手机号
 */
public class ModifyAccountPheActivity extends Activity {

    private TextView idNumberText;

    private TextView accountNumText;

    private TextView pwdText;

    private TextView newPheText;

    private Intent intent;

    public void back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResId(this, "layout",
                "layout_modify_account_phe_activity"));

        idNumberText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "IDNumberTxt"));
        accountNumText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "accountNumTxt"));
        pwdText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "pwdTxt"));
        newPheText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "newPheTxt"));

        intent = new Intent();
    }

    public void submit(View view) {

        String idNumber = idNumberText.getText().toString();
        String accountNum = accountNumText.getText().toString();
        String pwd = pwdText.getText().toString();
        String newPhe = newPheText.getText().toString();

        SessionManager.getInstance(this);
        // The result of getInstance is discarded; the old number comes from the static getter
        // called after it.
        String oldPhone = SessionManager.getPhoneNumber();

        // Checks run in order: any empty field, then the format of the new number, then equality
        // with the stored number, and only the first failure is reported. Whitespace-only input
        // counts as filled in.
        if (idNumber.equals("") || accountNum.equals("") || pwd.equals("") || newPhe.equals("")) {
            Toast.makeText(this, "请将信息填写完整", Toast.LENGTH_SHORT).show();
        } else if (!Validator.isValidPhone(newPhe)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
        } else if (newPhe.equals(oldPhone)) {
            Toast.makeText(this, "新手机号与原手机号一样，请重新输入", Toast.LENGTH_LONG).show();
        } else {

            // LinkedHashMap keeps these keys in insertion order for the serializer.
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("PHONENUMBER", oldPhone);
            map.put("IDCARD", idNumber);
            map.put("ACCOUNTNO", accountNum);
            map.put("PASSWORD", pwd);
            map.put("NEWPHONENUMBER", newPhe);

            String jsonStr = NetworkUtil.toJsonString(map);
            Md5Util.md5Hex("dynamicode");
            // The encrypted string replaces the plain JSON; the new number also goes to the task
            // unencrypted as a separate argument.
            jsonStr = CryptoHelper.encrypt(jsonStr);
            new ModifyPhoneTask(this, jsonStr, newPhe).execute();
        }
    }
}
