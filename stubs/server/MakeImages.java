// Stand-in data generator for the local server stand-in (stubs/server): run once with
// `java stubs/server/MakeImages.java` from the repository root to (re)write the small JPEG pages,
// thumbnails and cover of the sample issue, the paid issue's solid cover and the app logo PNG of the asset pack under
// stubs/server/data. JDK only (java.desktop ImageIO).
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class MakeImages {
    static final String ISSUE = "stubs/server/data/issues/dea24a62-8de4-4a26-af09-3b0f68052e4c";
    static final String PAID_ISSUE = "stubs/server/data/issues/56f6e400-88d0-46bc-9373-8d8d3082cb55";

    public static void main(String[] args) throws Exception {
        new File(ISSUE + "/pages").mkdirs();
        new File("stubs/server/data/assetpack").mkdirs();
        String[] titles = {"Joroisten Lehti", "Uutiset", "Urheilu"};
        for (int i = 1; i <= 3; i++) {
            write(page(480, 640, titles[i - 1], "Sivu " + i), "jpg", ISSUE + "/pages/" + i + ".jpg");
            write(page(120, 160, titles[i - 1], "" + i), "jpg", ISSUE + "/pages/thumb_" + i + ".jpg");
        }
        write(page(240, 320, titles[0], "1/2026"), "jpg", ISSUE + "/cover.jpg");
        new File(PAID_ISSUE).mkdirs();
        BufferedImage paidCover = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D paid = paidCover.createGraphics();
        paid.setColor(new Color(0x8b5a1a));
        paid.fillRect(0, 0, 240, 320);
        paid.dispose();
        write(paidCover, "jpg", PAID_ISSUE + "/cover.jpg");
        BufferedImage logo = new BufferedImage(192, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(new Color(0x1a4f8b));
        g.fillRoundRect(0, 4, 192, 40, 8, 8);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString("Joroisten Lehti", 8, 32);
        g.dispose();
        write(logo, "png", "stubs/server/data/assetpack/AppLogo-48h.png");
    }

    static BufferedImage page(int w, int h, String title, String text) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x1a4f8b));
        g.fillRect(0, 0, w, h / 8);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, h / 16));
        g.drawString(title, w / 20, h / 11);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString(text, w / 10, h / 2);
        g.dispose();
        return image;
    }

    static void write(BufferedImage image, String format, String path) throws Exception {
        if (!ImageIO.write(image, format, new File(path))) {
            throw new IllegalStateException("no writer for " + format);
        }
    }
}
