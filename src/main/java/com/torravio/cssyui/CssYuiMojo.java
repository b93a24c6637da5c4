package com.torravio.cssyui;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * @goal compress
 * @phase process-sources
 */
public class CssYuiMojo extends AbstractMojo
{
     /**
     * Directorio base del proyecto
     * @parameter default-value="${project.build.directory}"
     */
    private File baseDirectory;
 
    /**
     * @parameter expression="${css.var}" default-value="variables.css"
     */
    private String cssVar;
    /**
     * @parameter expression="${css.out}" default-value="compressed.css"
     */
    private String cssOut;
    
    
    /**
     * @parameter expression="${css.activated}" default-value="false"
     */
    private Boolean activated;
    
    /**
     * @parameter expression="${css.mobile}" default-value="false"
     */
    private Boolean isMobile;
    
    /**
     * @parameter expression="${css.testTarget}" default-value="false"
     */
    private Boolean testTarget;
 
    /**
     * @parameter 
     */
    private String[] files;
    

	/**
      * @parameter expression="${css.declarations}" 
      */
    private String[] declarations;
     
    private StringBuffer srcsb = new StringBuffer();
    
  //Rutas complementarias
    public String simpleTargetPath;
    public String targetPath;
    public String targetPathCss;
    public String simpleBasePath;
    public String basePath;
    
    public String basePathCss;
    
    
    //Regex
    private final Pattern CSSREGEX = Pattern.compile("(\\w+)\\:\\ (.*?);");
    /**
     * The character class ['|"] also accepts a literal '|' as the quote.
     */
    private final Pattern DECLARACIONESREGEX= Pattern.compile("href=['|\"]css/main.css['|\"]");
    private final Pattern IMPORTREGEX= Pattern.compile("@import\\ \"(.*?)\\.css\"");
    /**
     * The link names the output file, cssOut.
     */
    private final String DECLARACIONESREPLACE ="        <link rel=\"stylesheet\" href=\"css/%s\" type=\"text/css\" />"; 
    
    public void execute() throws MojoExecutionException
    {
    	if(!activated ){	
    		getLog().info("Plugin no esta activado");
    		return;
    	}
    	
    	simpleTargetPath =baseDirectory.getAbsolutePath();
    	
    	// Only the last "target" in the path is removed, so "/work/app/target" becomes
    	// "/work/app/". The src and target paths below are built from that prefix.
    	simpleBasePath= simpleTargetPath.substring(0, simpleTargetPath.lastIndexOf("target"));
    	basePath = simpleBasePath+"src/main/webapp/";
    	basePathCss = basePath+"css/";
    	
    	// When testTarget is true, targetPath points at the source webapp folder. The "target"
    	// copies that later steps read and write are then the source files themselves.
    	if(!testTarget){
    		targetPath=simpleBasePath+"target/WEB3/";
    		targetPathCss = targetPath+"css/";	
    	}
    	else{
    		targetPath = simpleBasePath+"src/main/webapp/";
    		targetPathCss = targetPath+"css/";	
    	}

    	
    	// == Variables para buscar archivos .css == //
    	String[] tipoArchivos = {"css"};
    	// * Archivos en el directorio webapp/css * //
    	List<File> filesInDirectory=(List<File>) FileUtils.listFiles(new File(basePathCss), tipoArchivos, false);
    	
    	// == Crear mapa de variables .css == // 
    	Map<String, String> variables = getVariables(cssVar);
    
    	// == Crear lista de archivos a comprimir .css == //
    	Multimap<String,String> parsedFiles=getFilesName(files);
       
		// The declarations are changed first, before the css files are checked or compressed.
		try {   
			
			// 0. Cambiar declaraciones de css y directorio target en todos los archivos en target
			cambiarDeclaracionEntorno(declarations, files);
			// 1. Verificar existencia de archivos regulares y movile, revisar flag movil y asignar nombre final.
			List<String> checkList = checkList(parsedFiles,basePathCss, filesInDirectory, isMobile);
			
			// 2. Borrar imports de archivo principal css
			borrarImports(new File(targetPathCss+"main.css"), getFilesNameAsList(files));
			
			// 3. Concatenar todos los reader de los css que se incluyen segun el flag movil
			Reader reader= getReaderFromFiles(checkList, basePathCss, variables);
       	
			// 3. Crear archivo de salida
			Writer writer = new FileWriter(targetPathCss+"/"+cssOut);
       
			
			// 4. Comprimir		
			compress(reader, writer);
			getLog().info("");
			getLog().info("BUILD: "+targetPathCss+cssOut);
       		
		} catch (Exception e) {
			
			// Un fallo detiene el build de Maven
			throw new MojoExecutionException(e.getMessage(), e);
		}
    }
	
	
	/*
	 * <p> Obtiene una lista de nombres de archivos de lo que viene del archivo de configuracion</p>
	 */
	public Multimap<String, String> getFilesName(String[] list)
	{
		//Clase utilitaria de guava
		 Multimap<String, String> listFiles = ArrayListMultimap.create();
		//Recorro la lista con el formato tag:css a buscar
		for (String item : list) 
		{
			
			// Each item must have the form "group:name". With no colon, parts[1] throws
			// ArrayIndexOutOfBoundsException, and any text after a second colon is dropped.
			// Duplicate pairs are all kept.
			String[] parts = item.split(":");
			listFiles.put( parts[0], parts[1]);
		}	
		return listFiles;
	}
	
public List<String> getFilesNameAsList(String[] list)
{
	
	 List<String> cssList=new ArrayList<String>();
	 
	  
		//Recorro la lista con el formato tag:css a buscar
		for (String item : list) 
		{
			String[] parts = item.split(":");
			cssList.add(parts[1]);
		}	
		return cssList;
	}
	/*
	 * <p>Lee el archivo css de variables y las mete en un HashMap campo==key, valor==value </p>
	 */
	public Map<String, String> getVariables(String cssVar)
	{
		HashMap<String, String> matches = new HashMap<String, String>();	
		BufferedReader br;
		try {
			//Leemos el archivo de variables linea a linea
			br = new BufferedReader(new FileReader(basePathCss+cssVar));
			// Only the first "name: value;" pair on each line is captured.
			String line = br.readLine();
			Pattern pattern = CSSREGEX;
			while (line != null) 
			{         
					Matcher m = pattern.matcher(line);
					if (m.find( ))
					{
						 matches.put(m.group(1), m.group(2));
					}     
		         line  = br.readLine();
			}	
			br.close();	
		} catch (IOException e) {
			// If the variables file cannot be read, the map found so far is returned, which may be
			// empty.
			e.printStackTrace();
		}	
		return matches;
	}
	
	
	/*
	 * 	Esto nos permite obtener la lista final de    
	 * 	nombre de los archivos incluyendo mobiles
	 * 	o normales de ser el caso
	 * 	Si la variable mobile es verdadera, se toma en cuenta los archivos mobiles
	 */
public List<String> checkList(Multimap<String, String> originalList,String path,List<File> files,Boolean isMobile)
{
	final String ext= ".css";
	final String extMobile= "-mobile"+ext;
	List<String> checkedList = new ArrayList<String>();
	getLog().info("== Archivos == ");
	//Recorro desde la lista original
	  for (Map.Entry<String, String> entry : originalList.entries()) {
		
		  String group = entry.getKey();
		  String name = entry.getValue();
		  
		  // Existence is checked by File equality against the directory listing and not on disk.
		  Boolean normalExist=files.contains(new File(path+"/"+name+ext)); 
		  Boolean mobileExist=files.contains(new File(path+"/"+name+extMobile));
		  
		  String comprimiendoText = "    Comprimiendo: ";
		  
		  // Groups that are not "general", "mobile" or "desktop" are skipped. "mobile" entries count
		  // only when isMobile is true, and "desktop" entries only when isMobile is false.
		  if(group.equals("general"))
		  {
			  
			  // With the mobile flag set, name-mobile.css is preferred and name.css is the
			  // fallback. If neither exists, the entry is dropped without a message.
			  if(isMobile && mobileExist){
				  checkedList.add(name+extMobile);
				  getLog().info(comprimiendoText+name+extMobile);  
			  }
			  else if(isMobile && (!mobileExist) && normalExist){
				  checkedList.add(name+ext);
				  getLog().info(comprimiendoText+name+ext);  
			  }
			  else if ((!isMobile)&& normalExist){
				  checkedList.add(name+ext);
				  getLog().info(comprimiendoText+name+ext);
			  }
		  }
		  else if (group.equals("mobile") && isMobile){
		  
			  if(mobileExist){
				  checkedList.add(name+extMobile);
				  getLog().info(comprimiendoText+name+extMobile);  
			  }
			  else if ((!mobileExist)&& normalExist){
				  checkedList.add(name+ext);
				  getLog().info(comprimiendoText+name+ext);
			  }
		  }
		  else if(group.equals("desktop") && !isMobile && normalExist){
				  checkedList.add(name+ext);
				  getLog().info(comprimiendoText+name+ext);
		  }

	  }
	
	return checkedList;
}


	/**
	* Concatena los archivos css y reemplaza las variables var(nombre) por su valor
	*/
	
	public Reader getReaderFromFiles(List<String> files,String path,Map<String, String> variables) throws IOException
	{
	  	for (String fn : files)
	   	{
	    	File file = new File(path+"/"+fn);   
	    	addFileToBuffer(file);
	   	}   
	    Iterator<Map.Entry<String, String>> it = variables.entrySet().iterator();
	    // srcsb holds every file appended since this mojo instance was created, not only the files
	    // in this call.
	    String allCss = srcsb.toString();
	    while (it.hasNext()) 
		{
		    Map.Entry<String, String> pairs = it.next();
		    
		    // Pattern.quote and quoteReplacement make both the key and the value literal. For
		    // example, with the entry azul -> #00f, every "var(azul)" becomes "#00f", even if the
		    // value contains $ or \.
		    allCss=allCss.replaceAll(Pattern.quote("var("+pairs.getKey()+")"),Matcher.quoteReplacement(pairs.getValue()));
		    // Each entry is removed from the map after it is applied, so the caller's variables
		    // map is empty when this method returns.
		    it.remove(); 
		}   
	    return new StringReader(allCss);
    }
	   /**
     * Agrega un File al StringBuffer
     * @param file
     */
	public void addFileToBuffer(File file) throws IOException
    {
        // FileReader decodes with the platform default charset.
        Reader reader = new FileReader(file);
        int ch;
        while ((ch = reader.read()) != -1)
        {
            srcsb.append((char) ch);
        }
        reader.close();
    }
	
	/**
     * Compresor Yui Compressor
     * @param r
     *            Reader que contiene el texto que se desea compactar
     * @param w
     *            Writer que sera recibira el texto compactado
     */
	public void compress(Reader r, Writer w) throws IOException
    {
        CssCompressor cc = new CssCompressor(r);
        // The 2 is YUI's line-break position argument, which controls where line breaks are
        // inserted in the output.
        cc.compress(w, 2);
        // The writer is closed here, so callers must not write to it again.
        w.close();
    }
	/**
     * Borra del archivo main los @import de los archivos que se comprimen
     */
	public void borrarImports(File main, List<String> files) throws IOException
    {
       	BufferedReader br = null;
       	Writer writer=null;
		try {
			br = new BufferedReader(new StringReader(FileUtils.readFileToString(main, "UTF-8")));
			String line = br.readLine();
	        Pattern pattern = IMPORTREGEX;
	        
	       writer = new OutputStreamWriter(new FileOutputStream(main, false), "UTF-8");
			while (line != null) 
			{         
					Matcher m = pattern.matcher(line);
					// Only CHARSET lines, empty lines and matching @import lines are copied, and
					// every other line of main.css is dropped. An @import is kept when its file is
					// not being compressed or its name starts with "proc".
					if(line.contains("CHARSET") || line.isEmpty()){
						 writer.write(String.format(line + "%n"));
					}
					if (m.find( ))
					{
						String name = m.group(1); 
		                if (!files.contains(name) || name.startsWith("proc"))
		                    {
		                        writer.write(String.format(line + "%n"));
		                    }
					}     
		         line  = br.readLine();
			}	
			
		}	
		finally{
			if (br != null)br.close();
            if (writer != null)writer.close();
		}
    }
	
	
	   /**
     * Agrega la declaracion del archivo de salida (cssOut) despues de la de "main.css"
     */
	public void cambiarDeclaracionEntorno(String[] declarations, String[] files) throws IOException {

		getLog().info("== Declaraciones == ");
		// Recorremos nuestra lista de archivos a modificar
		for (String d : declarations) {

			//Flag para modificar o no el archivo
			Boolean change = false;
			//Linea del archivo a modificar
			int changeLine = 0;
			// Leemos el archivo html linea x linea
			BufferedReader br;
			try {
				getLog().info("    Cambiando declaraciones en: "+ d + ".html");
				File declarationFile =new File(basePath + d + ".html");
				br = new BufferedReader(new FileReader(declarationFile));
				String line = br.readLine();
				Pattern pattern = DECLARACIONESREGEX;
				int numberOfLine = 0;
				while (line != null) 
				{
					numberOfLine++;
					Matcher m = pattern.matcher(line);
					if (m.find()) 
					{
						//Si se encontraron coincidencias, sabemos que lineas modificar
						//Cambiamos el flag a true y guardamos la linea correspondiente
						change = true;
						// If several lines match, only the last one is recorded. A changeLine of 0
						// never matches a line number, because counting starts at 1.
						changeLine = numberOfLine;
					}
					line = br.readLine();
				}
				br.close();
				//Tenemos el archivo que se encuentra en target
				File targetFile = new File(targetPath + d + ".html");
				
				//Solo en el caso que el flag de cambios este en true
				if (change) {
					cambiarDeclaracionesEntornoArchivo(targetFile, changeLine);
				}

			} catch (IOException e) {
				throw e;
			}
		}

	}
	
	public void cambiarDeclaracionesEntornoArchivo(File file, int changedLine) throws IOException {
		try {
			// Leemos el archivo html linea x linea
			BufferedReader br = new BufferedReader(new StringReader(FileUtils.readFileToString(file, "UTF-8")));
			String line = br.readLine();

			// Buffer de escritura en UTF-8
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(file, false), "UTF-8");
			String declaracion = String.format(DECLARACIONESREPLACE, cssOut);
			int currentLine = 0;
			while (line != null) 
			{
				// The matched line is kept, and the compressed link is written right after it.
				// A link left by an earlier build is not copied, so the page keeps only one.
				if (changedLine != (++currentLine)) 
				{
					// Escribe linea en archivo sin modificar
					if (!line.equals(declaracion))
						writer.write(line + System.getProperty("line.separator"));
				} 
				else {
					// Escribe nueva linea
					writer.write(line + System.getProperty("line.separator"));
					writer.write(declaracion+ System.getProperty("line.separator"));
				}
				line = br.readLine();

			}
			// Cerramos el archivo original y cerramos el buffer de escritura del
			// nuevo archivo
			writer.close();
			br.close();
		} catch (IOException e) {
			throw e;
		}
	}

}
