/*
 * Reads settings, grouped by a mark, from two text files (a default one and a custom one) and lets
 * callers read typed values and change the custom set. The single instance loads both files into
 * separate nested maps when it is first requested. get looks in the custom map, then the default
 * map, then the caller's default, and the typed getters convert that result with ObjectConvert.
 * put changes only the custom map in memory, and flush rewrites the custom file from it. A
 * read-write lock guards both maps: load and put take the write side, while get and flush take the
 * read side.
 */
package fox.core.preference;

import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.ObjectConvert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigPreference
{
    private static Logger logger = LoggerFactory.getLogger(ConfigPreference.class);
    
    // 单例对象
    private static ConfigPreference instance;
    
    /**
     * Guards both maps. The typed getters run their conversion after the read lock is released.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    
    /**
     * Used both to read and to write, so a saved file reads back with the same charset.
     */
    private String encoding = "UTF-8";
    
    /**
     * Path of the default file, passed to FileAccessor; this class only reads it and never writes
     * it.
     */
    private String configFile;
    
    private String customConfigFile;
    
    /**
     * 配置信息map 匹配模式{mark:{property:value}}
     */
    private Map<String, Map<String, Object>> configProperties = new LinkedHashMap<String, Map<String, Object>>();
    
    /**
     * 自定义配置信息map 匹配模式{mark:{property:value}}
     */
    private Map<String, Map<String, Object>> customConfigProperties = new LinkedHashMap<String, Map<String, Object>>();
    
    /**
     * 私有构造函数
     */
    private ConfigPreference()
    {
        // Platform must already hold its resources before the first getInstance, since both file
        // names come from string resources.
        Resources res = Platform.getInstance().getResources();
        this.encoding = "UTF-8";
        this.configFile = res.getString(R.string.app_configuration_file);
        this.customConfigFile = res.getString(R.string.app_configuration_custom_file);
        // Loading here means the first getInstance call reads both files from disk.
        load();
    }
    
    /**
     * 获取配置读写对象
     * 
     * @return
     */
    public static synchronized ConfigPreference getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigPreference();
        }
        return instance;
    }
    
    public static synchronized void reset()
    {
        // After reset, the next getInstance builds a new object and reads both files again.
        // References to the old instance keep working on their own maps, and puts in it that were
        // never flushed are not carried over.
        instance = null;
    }
    
    /**
     * 加载系统默认并添加存在的自定义配置文件
     */
    private void load()
    {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        this.lock.writeLock().lock();
        try
        {
            // Files are read into the existing maps without clearing them. A refresh therefore
            // adds and overwrites keys but keeps keys removed from the files, as well as puts
            // whose keys are not in the custom file. The default file loads first, then the custom
            // one.
            File file = fileAccessor.getFile(configFile);
            loadConfigFile(file, this.configProperties);
            
            file = fileAccessor.getFile(customConfigFile);
            loadConfigFile(file, this.customConfigProperties);
        }
        catch (Exception e)
        {
            // loadConfigFile logs its own read errors, so this catch sees failures from
            // FileAccessor; if getFile throws for the default file, the custom file is not read.
            logger.error(e.getMessage(), e);
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
    }
    
    /**
     * 加载定配置文件
     * 
     * @param file
     * @param configMap
     */
    private void loadConfigFile(File file, Map<String, Map<String, Object>> configMap)
    {
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
            logger.debug("开始加载配置文件[" + file.getName() + "]");
        }
        
        BufferedReader reader = null;
        InputStream fileIn = null;
        try
        {
            // 检查文件是否存在
            if (!file.exists())
            {
                logger.warn("配置文件[" + file.getName() + "]不存在");
                return;
            }
            
            // 读取文件
            fileIn = new FileInputStream(file);

            reader = new BufferedReader(new InputStreamReader(fileIn, this.encoding));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Trimming first means indented comments and blank lines that hold only spaces are
                // skipped too.
                line = line.trim();
                
                if (line.length() == 0)
                {
                    continue;
                }
                
                char firstChar = line.charAt(0);
                if (firstChar == '#')
                {
                    continue;
                }
                
                // Split at the first '=', so a value may contain '=' but a key may not. "net/url =
                // a=b" gives mark "net", key "url" and value "a=b".
                int index = line.indexOf("=");
                if (index == -1)
                {
                    continue;
                }
                
                String prePart = line.substring(0, index).trim();
                String postPart = line.substring(index + 1).trim();
                
                // The key part is split at its first '/', so "a/b/c = v" gives mark "a" and key
                // "b/c". A line with no '/' before the '=' is ignored.
                index = prePart.indexOf("/");
                if (index == -1)
                {
                    continue;
                }
                String mark = prePart.substring(0, index).trim();
                String key = prePart.substring(index + 1).trim();
                String value = postPart.trim();
                
                Map<String, Object> subConfigMap = configMap.get(mark);
                if (subConfigMap == null)
                {
                    subConfigMap = new LinkedHashMap<String, Object>();
                    configMap.put(mark, subConfigMap);
                }
                // A repeated mark and key replaces the earlier value but keeps its original
                // position in the map.
                subConfigMap.put(key, value);
            }
        }
        catch (Exception e)
        {
            // A read failure is logged, and lines read before it stay in the map.
            logger.error("解析配置文件[" + file.getName() + "]错误", e);
        }
        finally
        {
            if (fileIn != null)
            {
                try
                {
                    fileIn.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
            logger.debug("完成加载配置文件[" + file.getName() + "],耗时" + (endTime - startTime) + "毫秒");
        }
    }
    
    /**
     * 保存配置
     * 
     * @param file
     * @param configMap
     */
    private void saveConfigFile(File file, Map<String, Map<String, Object>> configMap)
    {
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
            String name = file.getName();
            logger.debug("开始保存配置文件[" + name + "]");
        }
        
        if (configMap == null)
        {
            logger.warn("配置数据为空");
        }
        else
        {
            StringBuilder content = new StringBuilder();
            for (String mark : configMap.keySet())
            {
                // A mark that contains '/' does not survive a round trip: put("a/b","c",v) is
                // written as "a/b/c = v" and reads back as mark "a" and key "b/c".
                Map<String, Object> subConfigMap = configMap.get(mark);
                for (String key : subConfigMap.keySet())
                {
                    Object rawValue = subConfigMap.get(key);
                    try
                    {
                        // A value that fails conversion is left out of the file with a warning, so
                        // after a reload that key falls back to the default file or the caller's
                        // default.
                        String value = ObjectConvert.objectToStr(rawValue);
                        // This is the form the loader reads back. A value containing a line break
                        // will not read back as written.
                        content.append(mark).append("/").append(key).append(" = ").append(value).append("\r\n");
                    }
                    catch (Exception e)
                    {
                        logger.warn(e.getMessage(), e);
                    }
                }
            }
            
            OutputStream out = null;
            try
            {
                // 保存到文件
                byte[] bytes = content.toString().getBytes(encoding);
                out = new BufferedOutputStream(new FileOutputStream(file));
                out.write(bytes);
                out.flush();
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
            
            long endTime = System.currentTimeMillis();
            
            if (logger.isDebugEnabled())
            {
                String name = file.getName();
                logger.debug("完成保存配置文件[" + name + "],耗时" + (endTime - startTime) + "毫秒");
            }
        }
    }
    
    /**
     * 设置对象
     * 
     * @param mark
     * @param key
     * @param value
     */
    protected void put(String mark, String key, Object value)
    {
        // Changes memory only, and nothing reaches disk until flush. A refresh before then
        // overwrites the value if the custom file holds the same key.
        this.lock.writeLock().lock();
        try
        {
            Map<String, Object> subConfigProperties = this.customConfigProperties.get(mark);
            if (subConfigProperties == null)
            {
                subConfigProperties = new LinkedHashMap<String, Object>();
                this.customConfigProperties.put(mark, subConfigProperties);
            }
            subConfigProperties.put(key, value);
        }
        finally
        {
            this.lock.writeLock().unlock();
        }
    }
    
    /**
     * 设置boolean类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putBoolean(String mark, String key, Boolean value)
    {
        // Each typed setter stores the boxed value as given, for example an Integer; the type
        // matters only when flush turns it into text.
        put(mark, key, value);
    }
    
    /**
     * 设置Double类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putDouble(String mark, String key, Double value)
    {
        put(mark, key, value);
    }
    
    /**
     * 设置Float类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putFloat(String mark, String key, Float value)
    {
        put(mark, key, value);
    }
    
    /**
     * 设置Integer类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putInt(String mark, String key, Integer value)
    {
        put(mark, key, value);
    }
    
    /**
     * 设置Long类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putLong(String mark, String key, Long value)
    {
        put(mark, key, value);
    }
    
    /**
     * 设置String类型
     * 
     * @param mark
     * @param key
     * @param value
     */
    public void putString(String mark, String key, String value)
    {
        put(mark, key, value);
    }
    
    /**
     * 获取value
     * 
     * @param mark
     * @param key
     * @return
     */
    protected Object get(String mark, String key, Object defaultValue)
    {
        // Null counts as absent at each step. After putString("net","url",null), getString returns
        // the default file's net/url, or else the caller's default.
        Object value = null;
        this.lock.readLock().lock();
        try
        {
            Map<String, Object> subConfigProperties = this.customConfigProperties.get(mark);
            if (subConfigProperties != null)
            {
                value = subConfigProperties.get(key);
            }
            
            if (value == null)
            {
                subConfigProperties = this.configProperties.get(mark);
                if (subConfigProperties != null)
                {
                    value = subConfigProperties.get(key);
                }
            }
        }
        finally
        {
            this.lock.readLock().unlock();
        }
        
        if (value == null)
        {
            // The caller's default is used only when neither map has a non-null value, and it may
            // itself be null, which then goes to the conversion.
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * 获取boolean类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public Boolean getBoolean(String mark, String key, Boolean defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // Values read from files are Strings, while values put since the last load keep their
            // own type; both go through this conversion. Any exception it throws is rethrown
            // unchecked.
            return (Boolean)ObjectConvert.convert(value, Boolean.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 获取Double类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public Double getDouble(String mark, String key, Double defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // Same lookup and conversion as getBoolean, with Double as the target type.
            return (Double)ObjectConvert.convert(value, Double.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 获取Float类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public Float getFloat(String mark, String key, Float defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // Same lookup and conversion as getBoolean, with Float as the target type.
            return (Float)ObjectConvert.convert(value, Float.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 获取Integer类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public Integer getInt(String mark, String key, Integer defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // A key set by putInt stays an Integer until a reload, while the same key read from a
            // file is a String; both reach Integer through this call.
            return (Integer)ObjectConvert.convert(value, Integer.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 获取Long类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public Long getLong(String mark, String key, Long defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // Same lookup and conversion as getBoolean, with Long as the target type.
            return (Long)ObjectConvert.convert(value, Long.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 获取String类型
     * 
     * @param mark
     * @param key
     * @return
     */
    public String getString(String mark, String key, String defaultValue)
    {
        Object value = get(mark, key, defaultValue);
        try
        {
            // Converts rather than casts, so a Double stored by putDouble can be read here as
            // text.
            return (String)ObjectConvert.convert(value, String.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 重新加载配置文件
     */
    public void refresh()
    {
        // Rereads both files into the maps as they stand, without clearing them; see load for
        // which values survive.
        this.load();
    }
    
    /**
     * 持久化自定义配置
     */
    public void flush()
    {
        // Writes only the custom map, which includes both puts and values read from the custom
        // file; the default file is never written.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        // The read lock keeps puts and refreshes out while the map is written.
        this.lock.readLock().lock();
        try
        {
            File file = fileAccessor.getFile(customConfigFile);
            // saveConfigFile logs its own failures, so flush does not report a failed write to the
            // caller.
            saveConfigFile(file, customConfigProperties);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            this.lock.readLock().unlock();
        }
    }
}
