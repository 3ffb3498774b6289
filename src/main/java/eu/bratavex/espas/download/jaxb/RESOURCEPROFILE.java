package eu.bratavex.espas.download.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The profile of a download request as JAXB reads it: RESOURCE_PROFILE/BODY/CONFIGURATION/DOWNLOAD_ID
 * (the job of download.downloadjob). Other elements are ignored.
 */
@XmlRootElement(name = "RESOURCE_PROFILE")
@XmlAccessorType(XmlAccessType.FIELD)
public class RESOURCEPROFILE {

	@XmlElement(name = "BODY")
	private BODY body;

	public BODY getBODY() {
		return body;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class BODY {

		@XmlElement(name = "CONFIGURATION")
		private CONFIGURATION configuration;

		public CONFIGURATION getCONFIGURATION() {
			return configuration;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class CONFIGURATION {

			@XmlElement(name = "DOWNLOAD_ID")
			private Long downloadid;

			public Long getDOWNLOADID() {
				return downloadid;
			}
		}
	}
}
