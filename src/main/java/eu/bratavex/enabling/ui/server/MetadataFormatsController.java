package eu.bratavex.enabling.ui.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Class MetadataFormatsController returns a validation status in an image form by taking a descriptive string as a GET parameter.
 */
@Controller
public class MetadataFormatsController {
	
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(MetadataFormatsController.class);

	/**
	 * Gets the image.
	 *
	 * @param response the response
	 * @param status the status
	 * @param outputStream the output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@RequestMapping("/userinterface/mdformats_img.do")
	public void getImage(	final ServletResponse response, 
			@RequestParam(value = "status", required = true) final String status, final OutputStream outputStream) throws IOException {

		response.setContentType("image/png");
		
		log.info(status);
		
		BufferedImage imgOut = null;

		for(String s: new HashSet<String>(Arrays.asList(status.split("\\."))))
		{
			if (s.length() > 1)
				imgOut = addImage(imgOut, generateSingleImage(s.substring(1), s.substring(0, 1)));
		}
	
		if (imgOut != null)
		{
			log.info("Generating image");
			ImageIO.write(imgOut, "png", outputStream);
		}
		
		outputStream.flush();
        outputStream.close();
	}
		
		/**
		 * Adds the image.
		 *
		 * @param img1 the first image in the sequence
		 * @param img2 the second image in the sequence
		 * @return the buffered image, concatenation of images
		 */
		private BufferedImage addImage(final BufferedImage img1, final BufferedImage img2){
	        if(img1 == null)
	        	return img2;
	        if(img2 == null)
	        	return img1;
	        final int width = img1.getWidth() + img2.getWidth();
	        final int height = img1.getHeight();
	        final BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
	        final Graphics2D imageG = newImg.createGraphics();
	        imageG.drawImage(img1, null, 0, 0);
	        imageG.drawImage(img2, null, img1.getWidth(), 0);
	        imageG.dispose();
	        return newImg;
	    }
		
		/**
		 * Generates a single status image labelled with the text.
		 *
		 * @param text the text
		 * @param status the status
		 * @return the buffered image, generated
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		private BufferedImage generateSingleImage(final String text, final String status) throws IOException {
		
			String rs = "/eu/bratavex/enabling/ui/server/mdFormatImages/";
			if (status.equals("0")) rs+= "formatNull.png";
			else if (status.equals("1")) rs+= "formatOK.png";
			else  rs+= "formatFail.png";	
			
			final InputStream in = getClass().getResourceAsStream(rs);
			final BufferedImage image = ImageIO.read(in);
			in.close();
	        
	        final BufferedImage waterMarked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
	        
	        final Graphics2D imageG = waterMarked.createGraphics();
	        imageG.drawImage(image, null, 0, 0);
	        imageG.dispose();


	        final Graphics2D g = waterMarked.createGraphics();
	        g.setColor(Color.RED);
	        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        g.setFont(new Font("Arial", Font.BOLD, 9));
	        final FontMetrics fontMetrics = g.getFontMetrics();
	        final Rectangle2D rect = fontMetrics.getStringBounds(text, g);
	        final int centerX = (image.getWidth() - (int) rect.getWidth()) / 2;
	        
	        g.drawString(text, centerX, image.getHeight() - 2);
	        g.dispose();
	        
	        log.info("Metadata " + text + ",status " + status);
	        return waterMarked;
		}
}
