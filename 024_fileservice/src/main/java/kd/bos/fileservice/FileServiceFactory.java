/*
 * Chooses the file service for images, attachments and electronic receipts from JVM system
 * properties. When a property is unset or empty, the built-in service class is returned. Otherwise
 * a generic FileServiceImpl is built from that category's storage config, a fixed service name and
 * the class name taken from the property. Each call constructs a new service object.
 */
package kd.bos.fileservice;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

/**
 * 文件服务工厂类，请勿擅自修改
 *
 */
public class FileServiceFactory {
	/**
	 * System property naming a custom storage class for attachments; the two constants below play
	 * the same role for images and receipts.
	 */
	private static final String ATTACHMENT_FILESTORAGE_CLASSNAME = "attachmentServer.fileStorage.className";
	private static final String IMAGE_FILESTORAGE_CLASSNAME = "imageServer.fileStorage.className";
	private static final String ERECEIPT_FILESTORAGE_CLASSNAME = "ereceipt.fileStorage.className";

	/**
	 * 图片服务
	 *
	 * @return 图片服务
	 */
	public static FileService getImageFileService() {
		if (isDefaultImageFileStorageClass()) {
			return new ImageFileService();
		}
		// Reached only when the property has a value, so the class name passed below is not empty.
		FileStorageConfig fileStorageConfig = new ImageFileServiceConfig().getConfig();
		return new FileServiceImpl(fileStorageConfig, "ImageFileService",
				System.getProperty(IMAGE_FILESTORAGE_CLASSNAME));
	}

	/**
	 * 附件服务
	 *
	 * @return 附件服务
	 */
	public static FileService getAttachmentFileService() {
		if (isDefaultAttachmentFileStorageClass()){
			return new AttachmentFileService();
		}
		FileStorageConfig fileStorageConfig = new AttachmentFileServiceConfig().getConfig();
		return new FileServiceImpl(fileStorageConfig,"AttachmentFileService",System.getProperty(ATTACHMENT_FILESTORAGE_CLASSNAME));
	}

	/**
	 * 电子回单服务
	 *
	 * @return 回单服务
	 */
	public static FileService getEreceiptService() {
		if (isDefaultEreceiptFileStorageClass()){
			return new EreceiptService();
		}
		FileStorageConfig fileStorageConfig = new EreceiptFileServiceConfig().getConfig();
		return new FileServiceImpl(fileStorageConfig,"EreceiptService",System.getProperty(ERECEIPT_FILESTORAGE_CLASSNAME));
	}

	/**
	 * Returns true when the property is missing or empty, which is the case that selects the
	 * built-in AttachmentFileService.
	 */
	public static boolean isDefaultAttachmentFileStorageClass() {
		String className = System.getProperty(ATTACHMENT_FILESTORAGE_CLASSNAME);
		if (StringUtils.isEmpty(className)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDefaultImageFileStorageClass() {
		String className = System.getProperty(IMAGE_FILESTORAGE_CLASSNAME);
		if (StringUtils.isEmpty(className)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDefaultEreceiptFileStorageClass() {
		String className = System.getProperty(ERECEIPT_FILESTORAGE_CLASSNAME);
		if (StringUtils.isEmpty(className)) {
			return true;
		} else {
			return false;
		}
	}

}
