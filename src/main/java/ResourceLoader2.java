/*
 * Loads game resources by index from numbered package files that together form one byte stream,
 * and answers drawing and frame queries on them. loadHeader reads each package's size and each
 * resource's start offset in that stream; markUsed flags what a scene needs; loadResources then
 * drops unflagged resources and either reads every flagged one at once or, with resetOnLoad set,
 * leaves a stream open for repeated loadStep calls that each read for about timeSliceMs. Each
 * resource begins with a type byte that picks a reader from setReaders. When useSprites is set,
 * resource 0 becomes the sprite set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// * 流的方式一个包的读写


public class ResourceLoader2 {
	private static ResourceLoader2 instance;
	private ResourceLoader[] readers;
	
	private int packageCount;
	private int[] packageSizes;
	/**
	 * Sum of all package sizes; the last resource's length is measured up to it.
	 */
	private int totalSize;
	
	private int resourceCount;
	/**
	 * Start of each resource in the combined stream; loading reads resources in index order, so
	 * offsets must rise with index.
	 */
	private int[] resourceOffsets;
	
	private boolean[] resourceUsed;
	public ResourceLoader[] resources;
	
	/**
	 *	流加载进行中时为真
	 * 
	 */
	public boolean loading;
	public Cell[] cells;
	public long[] crcTable;
	
	private TileLayer spriteSet;
	public boolean useSprites;
	
	/**
	 *	流操作相关定义
	 */
	public int timeSliceMs;
	private int resumeIndex;
	public int loadedCount;
	public int normalCount;
	public int loadCount;
	public DataInputStream input=null;
	public boolean resetOnLoad;//为真时只重置进度,由loadStep分步载入
	private int currentPackage=0;
	private int currentPackageOffset=0;
	private String packageFileName;
	private String packagePrefix;
	
	
	public static ResourceLoader2 getInstance() {
		if(instance == null)
			instance = new ResourceLoader2();
		return instance;
	}
	
	public ResourceLoader2(){
		
		timeSliceMs = 10;
		normalCount=0;
		loadCount=0;
	}
	
	
	public void loadDefault() {
		loadHeader("d");
	}
	
	/**
	 * Reads from res plus ".bin" an int it ignores, the package count, each package size, the
	 * resource count and each resource offset. The used flags and resource slots are reallocated
	 * empty, so earlier loads are dropped; an exception is only printed, keeping whatever was read
	 * so far.
	 */
	public void loadHeader(String res) {
		String filename=res+".bin";
		DataInputStream dis=null;
		try{
			dis =  new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(filename));
			dis.readInt();
			// Read package count
			packageCount = dis.readInt();
			GameScreen2.getSharedState().log("nPackage:"+packageCount);
			// Read package sizes
			if(packageSizes!=null){
				packageSizes=null;
			}
			packageSizes = new int[packageCount];
			totalSize = 0;
			for(int i = 0; i < packageCount; ++i) {
				packageSizes[i] = dis.readInt();
				totalSize += packageSizes[i];
			}

			// Read resource offsets
			resourceCount = dis.readInt();
			GameScreen2.getSharedState().log("nRes:"+resourceCount);
			if(resourceOffsets!=null){
				resourceOffsets=null;
			}
			resourceOffsets = new int[resourceCount];
			if(resourceUsed!=null){
				resourceUsed=null;
			}
			resourceUsed=new boolean[resourceCount];
			if(resources!=null){
				resources=null;
			}
			resources = new ResourceLoader[resourceCount];

			for(int i = 0; i < resourceCount; ++i) {
				resourceOffsets[i] = dis.readInt();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(dis!=null){
					dis.close();
					dis=null;
				}
			}catch(Exception ex){
				GameScreen2.getSharedState().handleError(ex);
			}
		}
	}
	//标记资源id为使用
	public void markUsed(int id){
		// Each id is counted once, as a repeat returns before either counter changes. The count
		// goes to loadCount during a load and to normalCount otherwise, and loadStep finishes once
		// loadedCount reaches their sum.
		if(resourceUsed[id]){
			return;
		}else{
			resourceUsed[id]=true;
		}
		if(loading){
			loadCount++;
		}else{
			normalCount++;
		}
	}
	//清除所有资源使用状态
	public void clearUsed(){
		// Drops every loaded resource as well as its flag.
		for(int i=0;i<resourceUsed.length;i++){
			resourceUsed[i]=false;
			resources[i]=null;
		}
	}
	//这样就只保存当前场景的资源显著减少内存占用
	public void reloadDefault() {
		loadResources("r");
	}
	public void loadResources(String strPackage) {
		loading=true;
		// Returns before any work if setReaders has not been called, with loading left set.
		if(readers==null||readers.length==0){
			GameScreen2.getSharedState().log("resource data object is null");
			return;
		}

		// 加载资源,把不需要加载的销毁
		for(int i=0;i<resourceUsed.length;i++){
			if(!resourceUsed[i]){
				if(resources[i]!=null){
					GameScreen2.getSharedState().log("unload:"+i);
					resources[i]=null;
				}
			}	
		}
		//调用gc
		System.gc();
		
		try {
			// 初始化为需要加载的资源第一包
			// A stream that an unfinished step-wise load left open is closed first.
			if(input!=null){
				input.close();
			}
			packagePrefix=strPackage;
			// Package files are named by prefix and number, so "r" gives r0.bin, r1.bin and so on.
			packageFileName=strPackage+0+".bin";
			input=new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(packageFileName));
			currentPackage = 0;
			currentPackageOffset=0;
			// In step mode only the progress resets; the stream stays open at the start of package
			// 0 for loadStep.
			if(resetOnLoad){//重置载入
				loadedCount=0;
				resumeIndex=0;
			}else{
			//流操作载入资源
			for(int i = 0; i < resourceUsed.length; ++i) {
				if(resourceUsed[i] && resources[i] == null) {
					// 流操作，如果载入的资源偏移量小于当前偏移量表示有问题
					if(resourceOffsets[i]<currentPackageOffset){
						GameScreen2.getSharedState().log("Data Error:resource "+i+" had been skiped");
					}
					// 流操作，如果载入的资源所在下一包，加载下一包
					if(resourceOffsets[i] >= currentPackageOffset+packageSizes[currentPackage]) {
                        if(input!=null){
                        	input.close();
                        	input=null;
                        }
						currentPackage = findPackage(resourceOffsets[i]);
		    		    currentPackageOffset=getPackageOffset(currentPackage);
		    		    // 读下一包
		    		    packageFileName=strPackage+currentPackage+".bin";
		    		    input=new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(packageFileName));
		    		    
		    		    // 快速跳过定位到正确资源位置
		    		    input.skipBytes(resourceOffsets[i]-currentPackageOffset);
					}
					// 读取资源
					int resLength=getResourceLength(i);
					byte resType=input.readByte();
					// The reader gets the length less the type byte already read, along with the
					// slot's old value.
					resources[i] = readers[resType].load(input,resLength-1,resources[i]);
				}else{	
					//跳过不需要的资源
					int resLength=getResourceLength(i);
					input.skipBytes(resLength);
				}
			}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try{
				// In step mode the stream must stay open for loadStep, so taking the sprite set
				// and closing wait until loadStep finishes.
				if(!resetOnLoad){
				if( useSprites )
					spriteSet = (TileLayer)getResource(0);
				
				if(input!=null){
					input.close();
					GameScreen2.getSharedState().log("close input");
					input=null;
					System.gc();
				}
				}
			}catch(Exception ex){
				GameScreen2.getSharedState().handleError(ex);
			}
		}
		
	}
	/**
	 * Call repeatedly after loadResources with resetOnLoad set. Once loadedCount reaches the
	 * counted target it clears the counters, sets loading false, takes the sprite set and closes
	 * the stream; otherwise it resumes at resumeIndex on the same open stream.
	 */
	public void loadStep(){
		try{
		if(loadedCount>=normalCount+loadCount){
			loading=false;
			normalCount=0;
			loadCount=0;
			if( useSprites )
				spriteSet = (TileLayer)getResource(0);
			
			if(input!=null){
				input.close();
				input=null;
			}
			return;	
		}
		
    	long t0 = System.currentTimeMillis();
    	
    	long resLength = 0;
		// Reading stops once timeSliceMs has passed since t0; with the default 10 ms and reads of
		// 4 ms each, a call stops after the third.
		for(int i = resumeIndex; i<resourceUsed.length; ++i) {
			if(resourceUsed[i] && resources[i] == null) {
				// 流操作，如果载入的资源偏移量小于当前偏移量表示有问题
				if(resourceOffsets[i]<currentPackageOffset){
					GameScreen2.getSharedState().log("Data Error:resource "+i+" had been skiped");
				}
				// 流操作，如果载入的资源所在下一包，加载下一包
				if(resourceOffsets[i] >= currentPackageOffset+packageSizes[currentPackage]) {
                    if(input!=null){
                    	input.close();
                    	input=null;
                    }
					currentPackage = findPackage(resourceOffsets[i]);
	    		    currentPackageOffset=getPackageOffset(currentPackage);
	    		    // 读下一包
	    		    packageFileName=packagePrefix+currentPackage+".bin";
	    		    input=new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(packageFileName));
	    		    
	    		    // 快速跳过定位到正确资源位置
	    		    input.skipBytes(resourceOffsets[i]-currentPackageOffset);
				}
				// 读取资源
				int resLens=getResourceLength(i);
				byte resType=input.readByte();
				GameScreen2.getSharedState().log("loadRes index: "+i+"  res type:"+resType+" resLen:"+resLens);
				
				resources[i] = readers[resType].load(input,resLens-1,resources[i]);
				loadedCount++;
				if(System.currentTimeMillis() - t0 >= timeSliceMs||(i == resourceUsed.length-1)) {// Break after a time slice
					// Remember the next resource index
					resumeIndex = i+1;
					if(i==resourceUsed.length-1){
						// Reaching the last index forces the target, so loading ends on the next
						// call even when flagged resources that were already loaded left
						// loadedCount short.
						loadedCount=normalCount+loadCount;
					}
					break;
				}
			}else{
				// 跳过不需要的资源
				resLength=getResourceLength(i);
				input.skipBytes((int)resLength);
				
				if(i==resourceUsed.length-1){
					resumeIndex = i+1;
					loadedCount=normalCount+loadCount;
				}
			}
		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public ResourceLoader getResource(int index) {
		return resources[index];
	}
	
	// Save the reader data objects
	public void setReaders(ResourceLoader[] readers) {
		this.readers = readers;
	}
	
	// Index of sprite in the sprite set
	public int getSpriteIndex(Cell cell) {
		
		// Gives 0 when the lookup throws, such as before any sprite set is taken.
		try {
			return spriteSet.getTileIndex(cell);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int extractResource(int combinedIndex) {
		// The top 16 bits hold the resource index, so 0x00030005 gives 3; the unsigned shift keeps
		// it non-negative.
		return (combinedIndex & (0xffff0000)) >>> 16;
	}
	
	public int extractFrame(int combinedIndex) {
		// Only the low 8 bits are the frame, so 0x00030005 gives 5 and bits 8 to 15 are dropped.
		return combinedIndex & 0x000000ff;
	}
	
	public int getFrameDuration(Cell cell) {
		try {
			// Combined index = Image index combined with frame
			int combinedIndex = getSpriteIndex(cell);
			int indexGif = extractResource(combinedIndex);
			int frameIndex = extractFrame(combinedIndex);

			SpriteGroup result = (SpriteGroup)getResource(indexGif);
			return result.getFrameDuration(frameIndex);
		} catch (Exception e) {
			GameScreen2.getSharedState().log("getFrameLength(obj) Error!");
		}

		return 0;
	}
	//返回序列帧帧的持续时间
	public int getFrameDuration(int indexGif,int seqIndex) {
		try {
			// Gives 0 when the resource is missing or is not a SpriteGroup.
			SpriteGroup result = (SpriteGroup)getResource(indexGif);
			return result.getFrameDuration(seqIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
		
	}
	//返回序列的帧数
	public int getFrameTotal(int indexGif) {
		try {
			SpriteGroup result = (SpriteGroup)getResource(indexGif);
			return result.getFrameCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
		
	}
	//返回序列帧的数据数组
	public short[][] getFrameData(Cell cell,int frame) {
		int indexGif=0,imageIndex=0,index=0;
		try{
			int combinedIndex = getSpriteIndex(cell);
			indexGif = extractResource(combinedIndex);
			imageIndex = extractFrame(combinedIndex);
			SpriteGroup result = (SpriteGroup)getResource(indexGif);
			// Returns the index array of one frame in one sequence, or null when any step fails.
			return result.frames[imageIndex].items[frame].frameIndices;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
		
	}

	//返回序列帧帧的一组数值 index数值的id
	public int getFrameValue(Cell cell,int frame,int id) {
		int indexGif=0,imageIndex=0,index=0;
		try{
			int combinedIndex = getSpriteIndex(cell);
			indexGif = extractResource(combinedIndex);
			imageIndex = extractFrame(combinedIndex);
			SpriteGroup result = (SpriteGroup)getResource(indexGif);
			return result.getFrameValue(imageIndex,frame, id);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	//返回序列帧帧的一组数值 index数值的id
	public int getSequenceValue(int indexGif,int imageIndex,int frame,int id) {
		// The cast is outside the try, so a resource of another type throws to the caller, while a
		// missing one yields 0.
		SpriteGroup result = (SpriteGroup)getResource(indexGif);
		int temp=0;
		try{
		    temp=result.getFrameValue(imageIndex,frame, id);
		}catch(Exception e){
			e.printStackTrace();
		}
		return temp;
	}
	
	public void drawFrame(Graphics g,int indexGif,int imageIndex,int frame,int x,int y){
		SpriteGroup result = (SpriteGroup)getResource(indexGif);
		// Unlike the query methods, nothing here is caught.
		result.drawFrame(g, imageIndex, frame, x, y);
	}
	
	public void drawSprite(Graphics g,int frame,int x,int y,Cell cell){
		spriteSet.draw(g,frame,x,y,cell.getTableIndex(),cell);
	}
	private int getResourceLength(int index) {
		int length=0;
		// A resource ends where the next begins and the last ends at totalSize; offsets 0, 10 and
		// 25 with a total of 40 give lengths 10, 15 and 15.
		if(index < resourceCount-1) {
			length = resourceOffsets[index+1] - resourceOffsets[index];
		} else {
			length = totalSize - resourceOffsets[index];
		}
		return length; 
	}
	
	private int findPackage(int offset) {
		int packageOffset = 0;
		int packageIndex = 0;
		
		// Adds sizes until the offset lies below the running sum; an offset at or past the total
		// falls back to package 0.
		for(int i = 0; i < packageCount; ++i) {
			packageOffset += packageSizes[i]; 
			if(offset < packageOffset) {
				packageIndex = i;
				break;
			}
		}
		
		return packageIndex;
	}
	
	private int getPackageOffset(int index) {
		int offset=0;
		// Sum of the sizes before index, e.g. 100 for index 1 with sizes 100 and 50.
		for(int i=0;i < index;++i){
			offset += packageSizes[i]; 
		}
		return offset; 
	}

}
