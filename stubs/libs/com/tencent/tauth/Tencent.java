// Stand-in for the QQ SDK's session class (com.tencent.tauth.Tencent): only the type, so the app's
// data layer compiles; the QQ sign-in stand-in replaces this file with its called members.
package com.tencent.tauth;

public class Tencent {
}
