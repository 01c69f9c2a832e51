/*
 * Handles order messages by sending order creation to the server over MQTT and by starting payment
 * through the BeeCloud SDK. createOrder converts the board request with MqttConverter, sends it
 * through the shared MqttConnectionManager, and returns a reply coded by the outcome. payOrder
 * validates the channel, bill number, fee and currency, fills BCPay.PayParams and calls
 * reqPaymentAsync, then returns null; the SDK callback later puts a UiOrderResponse on the shared
 * MessageQueue. After a successful payment whose detail info parses as JSON, a background task
 * tries the PayPal sync up to five times and stores the data in paypal_sync if every attempt
 * fails.
 */
package com.dranevex.boardat.handler;

import android.content.Context;

import cn.beecloud.BCCache;
import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.google.gson.JsonParser;
import com.dranevex.boardat.database.DatabaseHelper;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.mqtt.MqttConnectionManager;
import com.dranevex.boardat.mqtt.MqttConverter;
import com.dranevex.boardat.mqtt.UiMqttMessage;
import com.dranevex.boardat.phone.Logger;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.boardat.order.UiOrderResponse;
import com.dranevex.message.boardat.user.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 订单处理类：创建订单、支付订单
 */
public class OrderHandler implements RequestHandler
{
    /**
     * Used by BCPay.getInstance, both to start a payment and inside the sync task that runs after
     * the callback.
     */
    private Context context;
    public OrderHandler(Context context)
    {
        this.context = context;
    }
    @Override
    public MessageEnvelope handle(MessageEnvelope envelope)
    {
        MessageEnvelope response = null;

        switch(envelope.mname)
        {
            case "BOARD/ORDER/CREATE":
            {
                response = createOrder(envelope);
                break;
            }
            case "BOARD/ORDER/PAY":
            {
                response = payOrder(envelope);
                break;
            }
            // NOTIFY is accepted but produces no reply; handle returns null, as it does for any
            // name that is not listed.
            case "BOARD/ORDER/NOTIFY":
            {
                break;
            }
        }
        return response;
    }

    /**
     * 创建订单
     * @return message envelope of board to app
     */
    private MessageEnvelope createOrder(MessageEnvelope request)
    {
        UiOrderResponse response = new UiOrderResponse("1.0", request.mname);

        UserInfo user = UserSession.getCurrentUser();
        //没有用户，形成用户未登录的返回消息
        if(user == null)
        {
            // -4 marks a request made with no logged-in user; nothing is sent.
            response.err = -4;
        }
        else
        {
            UiMqttMessage mqttMsg = MqttConverter.toMqttMessageFromBoard(request, user);
            if(mqttMsg == null)
            {
                // A null conversion and a failed send both give -99, so the reply cannot tell them
                // apart.
                response.err = -99;
            }
            else
            {
                boolean ok = MqttConnectionManager.getInstance().send(mqttMsg.toJson());
                if(ok)
                {
                    // -1 here means only that the MQTT message was sent; the server's answer is
                    // not awaited.
                    response.err = -1;
                }
                else
                {
                    response.err = -99;
                }
            }
        }
        MessageEnvelope env = new MessageEnvelope(response, request.sender, request.receiver);
        return env;
    }

    /**
     * 使用BeeCloud SDK支付订单
     * @return 未登录或参数错误时的返回消息；发起支付后返回null，结果由回调放入消息队列
     */
    private MessageEnvelope payOrder(MessageEnvelope request)
    {
        UiOrderResponse response = new UiOrderResponse("1.0", request.mname);
        // Args are echoed from the raw envelope, not from a parsed request, and they stay in every
        // early reply.
        for (Map.Entry<String, Object> entry : request.args.entrySet())
        {
            response.args.put(entry.getKey(), entry.getValue());
        }

        //没有用户，形成用户未登录的返回消息
        UserInfo user = UserSession.getCurrentUser();
        if(user == null)
        {
            // The not-logged-in reply returns before any payment argument is read.
            response.err = -4;
            MessageEnvelope env = new MessageEnvelope(response, request.sender, request.receiver);
            return env;
        }

        BCPay.PayParams payParams = new BCPay.PayParams();
        // 支付渠道
        String channel    = MapUtils.getString(request.args, "channel", null);
        // 订单标题
        String billTitle  = MapUtils.getString(request.args, "billTitle", "");
        // 订单号
        String billNum    = MapUtils.getString(request.args, "billNum", null);
        // 支付金额
        int    billTotalFee = MapUtils.getInt(request.args, "fee", 0);
        // 货币类型
        String  currency = MapUtils.getString(request.args, "feeType", "");
        // The cast is unchecked, so a non-map optional value throws ClassCastException here.
        Map<String, Object> optional = (Map<String, Object>) MapUtils.getObject(request.args, "optional",null);

        // channelCode only selects a branch in the next switch: WXPAY becomes 0, ALIPAY 1, PAYPAL
        // 2, and any other name -1, which the default branch rejects with -5.
        int channelCode = -1;
        if (channel == null) {
            response.err = -5;
        } else {
            switch (channel) {
                case "ALIPAY" :
                    channelCode = 1;
                    break;
                case "PAYPAL" :
                    channelCode = 2;
                    break;
                case "WXPAY"  :
                    channelCode = 0;
                    break;
                default        :
                    channelCode = -1;
            }

            switch (channelCode) {
                case 0:
                    payParams.channelType = BCReqParams.BCChannelTypes.WX_APP;
                    //微信只支持人民币
                    if(!currency.equalsIgnoreCase("CNY")){
                        response.err = -5;
                    }
                    break;
                case 1:
                    payParams.channelType = BCReqParams.BCChannelTypes.ALI_APP;
                    //支付宝只支持人民币
                    if(!currency.equalsIgnoreCase("CNY")){
                        response.err = -5;
                    }
                    break;
                case 2:
                    payParams.channelType = BCReqParams.BCChannelTypes.PAYPAL_LIVE;
                    //PayPal不支持人民币
                    if(currency.equalsIgnoreCase("CNY")){
                        response.err = -5;
                    }
                    break;
                default:
                    response.err = -5;
            }
        }

        //参数判断
        if(billNum==null||billNum.trim().isEmpty()){//invalid billnum
            // These checks run even after a channel failure; each one can only set -5, so their
            // order does not matter.
            response.err = -5;
        }
        if(billTotalFee<=0){//invalid fee
            response.err =  -5;
        }
        if(currency==null||currency.trim().isEmpty()){//invalid currency
            response.err = -5;
        }
        // All validation failures share -5, so this one comparison decides the early return; for
        // example, fee 0 with a valid channel and bill number still returns here with -5.
        if(response.err == -5){
            MessageEnvelope env = new MessageEnvelope(response, request.sender, request.receiver);
            return env;
        }

        // This response is never returned once the checks pass, because the method returns null
        // after starting the payment.
        response.err = -1;
        //设置支付参数
        payParams.notifyUrl = "https://" + AppSetting.DEFAULT_SERVER_DOMAIN + "/user/payment.do";
        payParams.billTitle = billTitle;
        payParams.billNum = billNum;
        payParams.billTotalFee = billTotalFee;
        payParams.currency = currency;
        // Email and the subscribe topic are added only when optional is present; each supplied
        // value is stored through toString, so the number 5 is sent as "5".
        if(optional!=null){
            payParams.optional = new HashMap<>();
            for(Map.Entry<String, Object> entry: optional.entrySet()){
                payParams.optional.put(entry.getKey(), entry.getValue().toString());
            }
            payParams.optional.put("email", user.email);
            // The topic is read from MqttConnectionManager at the moment the payment starts.
            payParams.optional.put("topic", MqttConnectionManager.getInstance().getSubscribeTopic());
        }


        BCCallback bcCallback = new  BCCallback() {
            @Override
            public void done(BCResult bcResult) {
                // The cast assumes the SDK hands this callback a BCPayResult.
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                // The callback builds a new response, so the args echoed from the request do not
                // reach the board on this path.
                UiOrderResponse response1 = new UiOrderResponse("1.0", "BOARD/ORDER/PAY");
                String payResult = bcPayResult.getResult();
                // A result string that matches no case enqueues nothing.
                switch (payResult) {
                case "SUCCESS":
                    System.out.println("支付成功");
                    //相应结果
                    MessageQueue.getSharedInstance().enqueue(response1,null,null);
                    //PayPal 同步
                    final String syncData = bcPayResult.getDetailInfo();
                    // Parsing only checks that the detail info is JSON; if it throws, the catch
                    // ends the case and no sync task starts.
                    try{
                        JsonParser parser = new JsonParser();
                        parser.parse(syncData);
                        // The retries run on the SDK's executor, outside the callback's own
                        // thread.
                        Executor execurtor = BCCache.executorService;
                        execurtor.execute(new Runnable() {
                            public void run() {
                                boolean success = false;
                                // The loop makes up to five attempts with no delay between them;
                                // the first SUCCESS ends it, and each failed attempt logs the data
                                // and the detail info.
                                for(int i= 0; i<5; i++){
                                    BCPayResult syncResult = BCPay.getInstance(context).syncPayPalPayment(syncData);
                                    if(syncResult.getResult().equals("SUCCESS")){
                                        success = true;
                                        break;
                                    }
                                    Logger.info("PayPal Sync Data  :" , syncData);
                                    Logger.info("PayPal Sync Result:" ,syncResult.getDetailInfo());

                                }
                                if(!success){
                                    Logger.info("","Paypal sync failed");
                                    // After five failed attempts the raw sync data is stored
                                    // together with the current time in milliseconds.
                                    DatabaseHelper.getInstance().getDatabase().execSQL("insert into paypal_sync" +
                                                    "(create_time, data) values(?, ?);",
                                            new Object[]{System.currentTimeMillis(), syncData});
                                }
                            }
                        });

                    }catch (Exception ne){
                    }
                    break;
                case "CANCEL":  //取消
                    System.out.println("支付取消");
                    // CANCEL gets -20 and FAIL gets -21; UNKNOWN reuses -21, so the board cannot
                    // tell it apart from FAIL.
                    response1.err = -20;
                    MessageQueue.getSharedInstance().enqueue(response1,null,null);
                    break;
                case "FAIL": //失败
                    System.out.println("支付失败");
                    response1.err = -21;
                    MessageQueue.getSharedInstance().enqueue(response1,null,null);
                    break;
                case "RESULT_PAYING_UNCONFIRMED":
                    System.out.println("支付中，未获取确认信息");
                    // -1 is the same code that createOrder sets for an accepted request; as the
                    // note says, nothing more is done while the payment is still in progress.
                    response1.err = -1;//在进行中目前这里不进行其他处理
                    MessageQueue.getSharedInstance().enqueue(response1,null,null);
                    break;
                case "UNKNOWN":
                    System.out.println("支付结果状态未知");
                    response1.err = -21;
                    MessageQueue.getSharedInstance().enqueue(response1,null,null);
                    break;
                }
            }
        };
        //发起异步支付
        BCPay.getInstance(context).reqPaymentAsync(payParams, bcCallback);
        // Null tells handle's caller that there is no immediate reply to a valid pay request.
        return null;
    }

}
