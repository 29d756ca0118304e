package com.lansatra.goje.healthcare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lansatra.goje.healthcare.activity.LoginActivity;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the cloud stand-in up with the SDK pointed at it, a QQ account on the phone,
 * the launcher's LoginActivity on screen, its picture written to target/login.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        // The avatar comes from the same local router as the cloud calls.
        Tencent.setAccount("qq-open-1", "qq-token-1", "QQ user", cloud.getRouterAddress() + "/avatar.png");
        // Static, so it is set before the launch.
        LoginActivity.WECHAT_API = cloud.getRouterAddress();
        Activity login = LoginTest.launch();
        // Lets layout and pending work finish so the decor view has its size and content.
        idle();
        View screen = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Pixels are real only because the class runs in native graphics mode.
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory. target must exist, or FileOutputStream throws.
        File png = new File("target", "login.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("login screen: " + png.getAbsolutePath());
    }
}
