/*
 * Builds an in-memory catalogue of extensions from XML asset files and serves it by point name.
 * The constructor does all the loading through load. load picks each plugin*.xml asset in the
 * folder named by a string resource and hands its stream to parserFile. parserFile walks the
 * pull-parser events with a stack of StackNode entries: extension tags become Extension objects,
 * and most other tags become ConfigElement objects nested under the entry that encloses them. Each
 * finished Extension is appended to the ExtensionPoint keyed by its point attribute, so
 * getExtensionPoint only reads a map that is filled before the constructor returns.
 */
package fox.core.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import fox.core.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 插件注册类（针对androd环境做适配）
 * 
 *
 */
public class ExtensionRegistry
{
    private static Logger logger = LoggerFactory.getLogger(ExtensionRegistry.class);
    
    private Context context;
    
    /**
     * Maps a point name to its extensions. It is filled only while the registry is being built,
     * and an extension with no point attribute is filed under the empty name.
     */
    private Map<String, IExtensionPoint> extensionPointMap = new HashMap<String, IExtensionPoint>();
    
    public ExtensionRegistry(Context context)
    {
        this.context = context;
        String metadataDir = context.getResources().getString(R.string.app_metadata_dir);
        // Errors inside load are logged, not thrown, so a file that fails leaves the registry with
        // fewer points instead of failing construction.
        load(metadataDir, extensionPointMap);
    }
    
    public IExtensionPoint getExtensionPoint(String pointName)
    {
        // Returns null for a point name that no loaded extension declared.
        return extensionPointMap.get(pointName);
    }
    
    /**
     * 加载
     * 
     * @param metadataDir
     * @param extensionPointMap
     */
    private void load(String metadataDir, Map<String, IExtensionPoint> extensionPointMap)
    {
        try
        {
            Resources res = context.getResources();
            AssetManager assetManager = res.getAssets();
            
            // Names are taken in the order the asset manager returns them, and that order decides
            // the order in which extensions of one point are added.
            String[] srcFileNames = assetManager.list(metadataDir);
            for (int i = 0; i < srcFileNames.length; i++)
            {
                // Both checks are case-sensitive: "plugin-net.xml" is parsed, while "Plugin.xml"
                // and "plugin.XML" are logged as bad names and skipped.
                if (srcFileNames[i].startsWith("plugin") && srcFileNames[i].endsWith(".xml"))
                {
                    String fileName = metadataDir + "/" + srcFileNames[i];
                    InputStream in = null;
                    // Each file has its own try, so a file that cannot be opened is logged and the
                    // rest still load. parserFile logs its own parse errors, so this catch mostly
                    // sees failures to open.
                    try
                    {
                        in = assetManager.open(fileName);
                        parserFile(in, "UTF-8", extensionPointMap);
                    }
                    catch (Exception e)
                    {
                        logger.error(fileName + " parser error", e);
                    }
                    finally
                    {
                        if (in != null)
                        {
                            // An exception from close is not caught here. It leaves the loop and
                            // reaches the outer catch, so files listed after it are not loaded.
                            in.close();
                        }
                    }
                }
                else
                {
                    logger.error("文件名[" + srcFileNames[i] + "]格式错误");
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * 解析插件文件
     * 
     * @param input
     * @param encoding
     * @param extensionPointMap
     */
    private void parserFile(InputStream input, String encoding, Map<String, IExtensionPoint> extensionPointMap)
    {
        // An exception, including one from a malformed document, is logged and stops this file.
        // Extensions whose closing tag was already reached stay in the shared map, so a broken
        // file can still contribute part of its content.
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name, so a prefixed tag such
            // as p:extension is matched as extension.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(input, encoding);
            
            int eventType = parser.getEventType();
            if (eventType != XmlPullParser.START_DOCUMENT)
            {
                throw new Exception("Not starting with 'start_document'");
            }
            
            // Holds the chain of open elements. The top is the innermost element still being
            // built, and its closing tag pops it and attaches it to the entry below.
            Stack<StackNode> stack = new Stack<StackNode>();
            eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("plugin".equals(tagName))
                        {
                            // A plugin start tag is not pushed, so its children have no parent
                            // entry; this break only leaves the switch.
                            break;
                        }
                        else if ("extension".equals(tagName))
                        {
                            Extension extension = new Extension();
                            int count = parser.getAttributeCount();
                            String name = "";
                            String key, value;
                            for (int i = 0; i < count; i++)
                            {
                                key = parser.getAttributeName(i);
                                value = parser.getAttributeValue(i);
                                // The point name is matched ignoring case, yet every attribute,
                                // this one included, is stored under its original spelling.
                                if ("point".equalsIgnoreCase(key))
                                {
                                    name = value;
                                }
                                extension.setAttribute(key, value);
                            }
                            
                            StackNode node = new StackNode();
                            node.name = name;
                            node.element = extension;
                            stack.push(node);
                        }
                        else
                        {
                            // Any other tag, including a plugins root, becomes a ConfigElement
                            // pushed under its tag name. That name is later the key under which
                            // its parent stores it.
                            int count = parser.getAttributeCount();
                            String key, value;
                            ConfigElement configElement = new ConfigElement();
                            configElement.setName(tagName);
                            for (int i = 0; i < count; i++)
                            {
                                key = parser.getAttributeName(i);
                                value = parser.getAttributeValue(i);
                                configElement.setAttribute(key, value);
                            }
                            StackNode node = new StackNode();
                            node.name = tagName;
                            node.element = configElement;
                            stack.push(node);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if ("extension".equals(tagName))
                        {
                            // Pops the Extension pushed at its start tag. Elements inside it were
                            // already popped and attached to it at their own closing tags.
                            StackNode node = stack.pop();
                            Extension extension = (Extension)node.element;
                            // The map is filled only at the put below, with ExtensionPoint
                            // objects, so the cast holds.
                            ExtensionPoint extensionPoint = (ExtensionPoint)extensionPointMap.get(node.name);
                            if (extensionPoint == null)
                            {
                                extensionPoint = new ExtensionPoint();
                                extensionPointMap.put(node.name, extensionPoint);
                            }
                            extensionPoint.addExtension(extension);
                        }
                        else if (!"plugins".equals(tagName))
                        {
                            // Every other closing tag except plugins pops its own entry and
                            // attaches it to the new top entry. For <extension
                            // point="p"><item><sub/></item></extension>, sub is added to item
                            // under "sub", then item to the extension. A closing plugin tag
                            // usually arrives with an empty stack and is passed over here.
                            if (!stack.isEmpty())
                            {
                                StackNode node = stack.pop();
                                // If the popped entry was the only one, peek throws, and the catch
                                // ends this file. This happens, for example, when a config tag
                                // sits directly under a plugin root.
                                StackNode parent = stack.peek();
                                if (parent.element instanceof Extension)
                                {
                                    Extension extension = (Extension)parent.element;
                                    ConfigElement configElement = (ConfigElement)node.element;
                                    extension.addConfigElement(configElement);
                                }
                                else if (parent.element instanceof IConfigElement)
                                {
                                    ConfigElement parentElement = (ConfigElement)parent.element;
                                    ConfigElement subElement = (ConfigElement)node.element;
                                    parentElement.addChildren(node.name, subElement);
                                }
                            }
                            break;
                        }
                        // closing "extension" and "plugins" tags continue into the text handling
                    case XmlPullParser.TEXT:
                        // Text replaces the text of the innermost open ConfigElement, so the last
                        // text event wins. In <a>x<b/>y</a>, a keeps "y". Text directly inside an
                        // extension is dropped because its entry is an Extension.
                        if (!stack.isEmpty())
                        {
                            StackNode node = stack.peek();
                            if (node.element instanceof IConfigElement)
                            {
                                ConfigElement subElement = (ConfigElement)node.element;
                                subElement.setText(parser.getText());
                            }
                        }
                        
                }
                eventType = parser.next();
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Entry for an open element. Name is the tag, or for an extension its point name; element is the
     * Extension or ConfigElement being built.
     */
    private class StackNode
    {
        public String name;
        
        public Object element;
    }
    
    /**
     * Holds the extensions that share one point name, in the order their closing tags were
     * reached.
     */
    private class ExtensionPoint implements IExtensionPoint
    {
        private List<IExtension> children = new ArrayList<IExtension>();
        
        public IExtension[] getExtensions()
        {
            // Builds a fresh array on each call, so changes to it do not touch the list; with no
            // extensions it is empty.
            return children.toArray(new IExtension[0]);
        }
        
        public void addExtension(IExtension extension)
        {
            children.add(extension);
        }
        
    }
    
    private class Extension implements IExtension
    {
        private Map<String, String> attributes = new HashMap<String, String>();
        
        /**
         * Holds the direct config children in document order; deeper elements hang off these
         * through addChildren.
         */
        private List<IConfigElement> children = new ArrayList<IConfigElement>();
        
        public IConfigElement[] getConfigElements()
        {
            return children.toArray(new IConfigElement[0]);
        }
        
        public void addConfigElement(IConfigElement configElement)
        {
            children.add(configElement);
        }
        
        public String getAttribute(String key)
        {
            return attributes.get(key);
        }
        
        public void setAttribute(String key, String value)
        {
            attributes.put(key, value);
        }
    }
    
    /**
     * Tree node for a non-extension tag: its attributes, the last text seen inside it, and its
     * children grouped by tag name.
     */
    private class ConfigElement implements IConfigElement
    {
        private String name;
        
        private String text;
        
        private Map<String, String> attributes = new HashMap<String, String>();
        
        /**
         * Each list keeps document order, but grouping by name loses the order between siblings
         * with different names.
         */
        private Map<String, List<IConfigElement>> childrenMap = new HashMap<String, List<IConfigElement>>();
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        public String getText()
        {
            return text;
        }
        
        public void setText(String text)
        {
            this.text = text;
        }
        
        public String getAttribute(String key)
        {
            return attributes.get(key);
        }
        
        public void setAttribute(String key, String value)
        {
            attributes.put(key, value);
        }
        
        public IConfigElement[] getChildren(String name)
        {
            List<IConfigElement> list = childrenMap.get(name);
            // An unknown name gives an empty array, not null, so callers can loop without a check.
            if (list == null)
            {
                return new IConfigElement[0];
            }
            return list.toArray(new IConfigElement[0]);
        }
        
        public void addChildren(String name, IConfigElement configElement)
        {
            List<IConfigElement> list = childrenMap.get(name);
            if (list == null)
            {
                list = new ArrayList<IConfigElement>();
                // The list for a name is created on first use and reused for later siblings of the
                // same name.
                childrenMap.put(name, list);
            }
            list.add(configElement);
        }
        
    }
}
