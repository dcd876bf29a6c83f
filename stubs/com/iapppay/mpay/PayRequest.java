package com.iapppay.mpay;

import com.lenovo.lsf.gamesdk.LenovoGameApi;

/** Stand-in for the IAppPay SDK's pay request: parameters signed with the app key as the Lenovo stand-in's request. */
public class PayRequest extends LenovoGameApi.GamePayRequest {
}
