/*
 * Holds static helpers: random numbers from one Random made when the class loads, and image
 * loading either from a single resource or from one frame of a packed resource. The private
 * instance supplies getClass() for getResourceAsStream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil
{
    private static Random random;
    private static GameUtil instance;
    
    static
    {
        random = new Random();
        instance = new GameUtil();
    }
    
    public static int randomInt(int limit)
    {
        // Takes the absolute value and then the remainder; randomInt(100) gives the percent bands
        // GameField uses, and a limit of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % limit;
    }
    
    public static float randomFloat(float limit)
    {
        return random.nextFloat() * limit;
    }
    
    public static Image loadImage(String fileName)
    {
        Image image = null;
        
        try
        {
            image = Image.createImage(fileName);
        }
        catch (IOException e) {}
        
        return image;
    }
    
    /**
     * Expects an int frame count, one int length per frame, then the frame bytes back to back;
     * index 2 skips length 0 plus length 1. Any failure, including an index past the count, is
     * printed and yields null.
     */
    public static Image loadFrame(String fileName, int index)
    {
        Image image = null;
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
        
        try
        {
            int frames = stream.readInt();
            
            int offset = 0;
            
            int[] lengths = new int[frames];
            
            for (int i = 0; i < frames; i++)
            {
                lengths[i] = stream.readInt();
                
                if (i < index)
                    offset += lengths[i];
            }
            
            stream.skipBytes(offset);
            image = readImageBytes(stream, lengths[index]);
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("невозможно загрузить: " + fileName);
        }
        
        System.gc();
        return image;
    }
    
    private static Image readImageBytes(DataInputStream stream, int length)
    {
        byte[] bytes = new byte[length];
        
        try
        {
            stream.readFully(bytes);
        }
        catch (Exception e) { e.printStackTrace(); }
        
        // Data of 10 bytes or fewer yields null; if readFully fails, the partly filled array is
        // still decoded.
        if (length > 10) //слишком короткие данные - null
            return Image.createImage(bytes, 0, length);
        else return null;
    }
}
