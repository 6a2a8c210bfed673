package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PreviewService;

/**
 * 文件服务接口，请勿擅自修改
 *
 */
public interface FileService extends PreviewService {

    /**
     * 文件上传接口，需要用户自行保存返回的fileId，文件id
     *
     * @param fileItem 文件项
     * @return 返回fileId，文件id
     */
    String upload(FileItem fileItem);

    /**
     * 批量文件上传接口，需要用户自行保存返回的fileId，文件id
     *
     * @param fileItems 文件项列表
     * @return 返回fileId列表
     */
    List<String> upload(FileItem[] fileItems);

    /**
     * 压缩图片上传接口
     *
     * @param fileItem 文件项
     * @param maxSize  最大宽或者高
     * @return 返回fileId，文件id
     */
    String compressPicUpload(FileItem fileItem, long maxSize);

    /**
     * 文件下载接口
     *
     * @param fileId 文件id
     * @param out    输出流
     * @param appId  应用id
     */
    void download(String fileId, OutputStream out, String appId);

    /**
     * 文件下载接口，会自动添加响应头Content-Disposition
     *
     * @param fileId         文件id
     * @param httpServletRsp http响应
     * @param appId          应用id
     */
    void download(String fileId, HttpServletResponse httpServletRsp, String appId);

    /**
     * 文件下载接口
     *
     * @param fileId   文件id
     * @param appId    应用id
     * @param encoding 编码
     * @return 下载信息
     */
    Map<String, Object> download(String fileId, String appId, String encoding);
    
    /**
     * 下载
     *
     * @param fileId        文件id
     * @param customParams  请求参数
     * @param customHeaders 请求头
     * @return inputStream
     */
    InputStream download(String fileId, Map<String, String> customParams, Map<String, String> customHeaders);
    
    /**
     * 获取文件输入流，调用方需手动关闭
     *
     * @param fileId 文件id
     * @return 文件输入流
     */
    InputStream getInputStream(String fileId);
    
    /**
     * 删除文件
     *
     * @param fileId 文件id
     */
    void delete(String fileId);

    /**
     * 批量文件下载接口
     *
     * @param batchDownloadRequest 请求参数
     * @param out                  输出流
     * @param appId                应用id
     */
    void batchDownload(BatchDownloadRequest batchDownloadRequest, OutputStream out, String appId);

    /**
     * 批量文件下载接口，会自动添加响应头Content-Disposition
     *
     * @param batchDownloadRequest 请求参数
     * @param httpServletRsp       http响应
     * @param appId                应用id
     */
    void batchDownload(BatchDownloadRequest batchDownloadRequest, HttpServletResponse httpServletRsp, String appId);

    /**
     * 禁止上传的文件格式列表，如果有返回列表，则后台配置的禁止上传的文件格式失效，否则后台设置优先
     *
     * @return 文件格式列表，例如["jpg","png"]
     */
    List<String> getForbiddenExtensions();

    /**
     * 只能上传的文件格式列表，如果有返回列表，则后台配置的只能上传的文件格式失效，否则后台设置优先
     *
     * @return 文件格式列表，例如["jpg","png"]
     */
    List<String> getAllowExtensions();

    /**
     * 文件最大上传大小限制，-1表示不限制大小，单位M；0表示无法上传，如果有返回数值，则后台配置的大小限制失效，否则后台设置优先
     *
     * @return 文件最大上传大小限制，单位M
     */
    int getMaxUploadSize();

    /**
     * The int limit is widened to long, so an override can report sizes above the int range. -1
     * still means unlimited and 0 blocks uploads, in MB.
     */
    default long maxUploadSize() {
        return getMaxUploadSize();
    }

    /**
     * 获取文件预览ticket
     *
     * @return ticket
     */
    String getTicket();

    /**
     * 文件是否存在接口
     *
     * @param fileId 文件id
     */
    boolean exists(String fileId);

    /**
     * 是否需要账号密码验证
     *
     * @return true-需要验证，false-不需要验证。默认false
     */
    default boolean needAuth() {
        // Auth is off by default, which fits the null credentials returned below.
        return false;
    }

    /**
     * 设置用户名，该方法用于生成ticket
     *
     * @return 用户名
     */
    default String authUserName() {
        // Returns null unless overridden.
        return null;
    }

    /**
     * 设置密码，该方法用于生成ticket
     *
     * @return 服务器密码
     */
    default String authPassWord() {
        // Returns null unless overridden.
        return null;
    }

    /**
     * 用户自定义将相对路径转化为绝对路径，一般无需实现，除非你所指定的FileServiceFactory返回的filestorage实现对于文件路径的相对路径有特殊规则<br/>
     * 其他规则不应该在这里扩展，底层不会再做任何识别！如果用户有扩展的需要，<b>请自行实现FileService</b><br/>
     * ***该接口不支持预览
     * <p>示例：</p>
     * <pre>
     *     AFileService extends FileService{
     *          public String getRealPath(String path){
     *              //特殊路径处理
     *              if(path.startsWith("D:"))
     *                  return path;
     *              if(path.startsWith("fff"))
     *                  return "D:/"+path;
     *              return this.getPath()+path;
     *          }
     *     }
     * </pre>
     * 若不实现，则原样返回path
     *
     * @param path 路径
     * @return 绝对路径
     */
    @Deprecated
    default String getRealPath(String path) {
        // The identity default means paths are used exactly as given. Override it together with
        // savePath so a saved path maps back to the same real path.
        return path;
    }

    /**
     * 自定义将路径转化为数据库存储的路径(与getRealPath相对)，一般无需实现，除非你所指定的FileServiceFactory返回的filestorage实现对于文件路径有特殊格式<br/>
     * ***该接口不支持预览
     *
     * @param path 路径
     * @return 存储路径
     */
    @Deprecated
    default String savePath(String path) {
        // The identity default mirrors getRealPath. Overriding only one of the pair breaks the
        // round trip between stored and real paths.
        return path;
    }

    /**
     * 用户自定义判断流的类型是否正确，一般无需实现<br/>
     * 默认直接返回原inputstream
     *
     * @param in       输入流
     * @param fileName 文件名
     * @return 输入流
     */
    @Deprecated
    default InputStream checkFile(InputStream in, String fileName) {
        // The default does no type check and hands back the same stream.
        return in;
    }


    /**
     * 获取文件服务扩展
     *
     * @return 文件服务扩展
     */
    default FileServiceExt getFileServiceExt() {
        // Falls back to the factory's default extension. Override it to supply a custom one.
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }
}
