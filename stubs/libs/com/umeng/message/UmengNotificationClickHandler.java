// Stand-in for the Umeng push SDK (not served by any registry): the SDK only passes this type on.
package com.umeng.message;

public class UmengNotificationClickHandler {
}
