package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.teldarel.socialsphere.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Sphere mesh split into horizontal stripes of photo quads, stored as one interleaved vertex
 * buffer with a normal and a picker shader program.
 */
public class Sphere3D
{
    /** How many bytes per float. */
    public final int BYTES_PER_FLOAT = 4;  
    /** How many floats are needed for one vertex in vbo */
    public final int FLOATS_PER_VERTEX = 3 + 3 + 2; // 3 for position, 3 for normal, 2 for texcoords.
    /** Number of vertices used to define a quad */
    public final int VERTEX_PER_QUAD= 6;
    /** Size of the position data in elements. */
    public final int POSITION_DATA_SIZE = 3;
    /** Size of the normal data in elements. */
    public final int NORMAL_DATA_SIZE = 3;
    /** Size of the texture coordinate data in elements. */
    public final int TEXTURE_COORDINATE_DATA_SIZE = 2;
    /** Size of the sphere */
    protected float radius;
    /** The FloatBuffer that will hold the vertices data to be loaded in vbo */
    protected FloatBuffer vertexData;
    /** handle to VertexBufferObject on GPU memory */
    protected int vboIndex;
    /** Handle to Shader program */
    protected int program;
    /** Handle for uniform mvp matrix*/
    protected int uniformMVPHandle;
    /** Handle for position attribute */
    protected int positionAttribHandle;
    /** Handle for normal attribute */
    protected int normalAttribHandle;
    /** Handle for texCoordAttribHandle */
    protected int texCoordAttribHandle;
    /** All data related to textures */
    protected TextureMap tm;
    /** Handle to shader uniform texture */
    protected int[] uniformTextureHandle;
    protected Context context;
    
    /** PICKER MODE **/
    /** Handle to Shader program in picker mode*/
    protected int pickerProgram;
    /** Handle for uniform mvp matrix*/
    protected int pickerUniformMVPHandle;
    /** Handle for position attribute in picker mode*/
    protected int pickerPositionAttribHandle;
    /** Handle for normal attribute handle in picker mode*/
    protected int pickerNormalAttribHandle;
    /** Handle for texCoordAttribHandle in picker mode*/
    protected int pickerTexCoordAttribHandle;
   
    /**
     * Shaders are compiled here, so this must run on the GL thread with a current context, and tm
     * must already be set for loadShaders to read.
     */
    public Sphere3D( Context _context, float sphereRadius, TextureMap textureMap )
    {
          radius= sphereRadius;
          tm= textureMap;
          context= _context;
          loadShaders();
    }
    
    public void clear()
    {
        
    }
    
    /**
     * Builds the vertex data for photosPerStripe.size() stripes, giving each photo k x k quads of
     * two triangles. Example: stripes [1,4,1] with k = 2 give 6 photos * 6 vertices * 8 floats * 4
     * = 1152 floats. An empty list or k = 0 leads to a division by zero in dV. The buffer is
     * rewound at the end so createVBO and draw read from its start.
     */
    public void generateSphere( List< Integer > photosPerStripe, int k  ) throws ArithmeticException
    {
        int totalPhotos= 0; 
        for( Integer photosInStripe : photosPerStripe )
             totalPhotos += photosInStripe;
         
        int floatCount = totalPhotos * this.VERTEX_PER_QUAD * this.FLOATS_PER_VERTEX * k * k;
        /** texture id */
        int index= 0; 
         
        /** number of strips of the sphere */
        int t= photosPerStripe.size();
        /** Height of a quad */
        float dV = (float)Math.PI/(t * k );
        
        // Update vboData
        vertexData = ByteBuffer.allocateDirect( floatCount * BYTES_PER_FLOAT ).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexData).position(0);
        
        /*
         *  Each photo gets kxk quads ( 2 triangles each )
         */
       
        for( int s = 0; s < photosPerStripe.size(); s++  )
        {       
                // Latitude runs from -pi/2 at the first stripe up by pi/t per stripe.
                float v0= -0.5f * (float)Math.PI + s * dV * k;
                int photosOnCurrStripe= photosPerStripe.get( s );
                // Each stripe divides the full circle among its own photos, so stripes may hold
                // different counts.
                float dU = 2.0f* (float)Math.PI / (photosOnCurrStripe * k ) ;
                
                for( int  i= 0; i< photosOnCurrStripe; i++ )
                {
                        float u0=  i * dU * k;
                    
                        if( index == 0 )
                                index=1;
                        else
                                index++;
                        // Texture indices cycle through the available images; totalImages must not
                        // be zero.
                        index= index % tm.totalImages();
                        
                        // The first stripe always uses image 0, and the last stripe uses image 1
                        // when there is more than one image, overriding the cycle above.
                        if( s== 0 )
                            index=0;
                        if( s== t - 1 )
                            if( tm.totalImages() > 1 )
                                    index=1;
                            else
                                    index=0;
                        
                        /* Is it the first image? */
                        boolean isFirstImage=  index == 0;
                        float vvS= tm.v0forIndex( index );
                        float uuS= tm.u0forIndex( index );
                        // Each of the k sub-quads covers 1/k of the photo's tile in the texture
                        // atlas.
                        float oofkduv= tm.du() / k;
                           
                        for( int ii= 0; ii< k; ii++ )
                               for( int jj= 0; jj< k;  jj++ )
                               {   
                                       float v1= v0 + dV *( 1.0f +  ii );
                                       float vv= vvS +  oofkduv *ii;
                                       float vv0= vvS +  oofkduv * ( 1.0f + ii );
                                       
                                       float u1= u0 +  dU * ( 1.0f + jj );
                                       // U is taken from the right edge of the tile going left,
                                       // mirroring the image horizontally on the sphere.
                                       float uu= uuS +  tm.du() - oofkduv * jj;
                                       float uu0= uuS + tm.du() - oofkduv * ( 1.0f + jj );
                                      
                                       // Two triangles per sub-quad, each wound in the same
                                       // direction so face culling treats them alike.
                                       addSphereVertex(u1 - dU,v1- dV, index,uu, vv, s, t, isFirstImage );
                                       addSphereVertex(u1 , v1- dV,index,uu0, vv, s, t, isFirstImage );
                                       addSphereVertex(u1, v1,index,uu0, vv0,s, t, isFirstImage );
                                       
                                       addSphereVertex(u1, v1,index,uu0, vv0,s, t, isFirstImage );
                                       addSphereVertex(u1 - dU, v1,index,uu, vv0,s, t, isFirstImage );
                                       addSphereVertex(u1 - dU,v1- dV, index,uu, vv,s, t, isFirstImage );
                               }
                }
        }
        ((Buffer) vertexData).position(0); 
    }
    
    
    /**
     * Writes one 8-float vertex: position, then the image index in the first normal slot, then y
     * and z, then texture coordinates.
     */
    protected void addSphereVertex( float u, float v, int type, float uuS, float vvS, int s, int t, boolean isFirstImage )
    {
        // Spherical mapping with u as longitude around z and v as latitude, so z is the height.
        float x= radius * (float)Math.sin( u ) * (float)Math.cos( v ) ; 
        float y= radius * (float)Math.cos( u ) * (float)Math.cos( v ) ; 
        float z= radius * (float)Math.sin( v ) ;
        
                /* X */
                vertexData.put( x );
                /* Y */
                vertexData.put( y );
                /* Z */ 
                vertexData.put( z );
                /* TEXTURE NORMAL */
                vertexData.put( (float)type ); 
                /* NORMAL WHEN USING LIGHTS */
                vertexData.put( y );
                vertexData.put( z );
                /* TEXTURE COORDINATES */
               
                if( s == 0 || s == t-1  )
                {
                    /* The top and bottom strips are textured by planar projection */
                    float correctU;
                    float correctY;
                    float centerScale;
                    // More images make the tiles smaller, so a larger scale is used to keep a pole
                    // projection within a single tile.
                    if( tm.totalImages() <= 7  )
                    {
                        centerScale= 0.5f;
                    }
                    else if( tm.totalImages() <= 18  )
                    {
                        centerScale= 0.7f;
                    }
                    else  
                    {
                        centerScale= 1.0f;
                    }
                   
                    if( isFirstImage )
                         correctU= ( x + 0.5f / centerScale );
                    else
                         correctU= ( x + 1.5f / centerScale );

                    correctU= correctU * centerScale / tm.numPerRowColumn();  
                    correctY= ( y + 0.5f / centerScale ) * centerScale / tm.numPerRowColumn();  
                    
                    vertexData.put( correctU );
                    vertexData.put( correctY );
                }
                else
                {
                     vertexData.put( uuS );
                     vertexData.put( vvS );
                }
    }
    
    
    public void createVBO( )
    {
      final int[] buffers = new int[1];
      // create the buffer
      GLES20.glGenBuffers(1, buffers, 0);
      checkGLError( "createVBO:0" );
      // binding buffer object to be of vertex type, so if you activate a binding of vertex type it will be this vbo
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
      checkGLError( "createVBO:1" );
      
      // The handle is kept for draw; the CPU copy in vertexData is still needed because draw takes
      // its vertex count from its capacity.
      vboIndex= buffers[0];
      
      ((Buffer) vertexData).position(0);
      // transfer data to vbo
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * BYTES_PER_FLOAT, vertexData, GLES20.GL_STATIC_DRAW);
      checkGLError( "createVBO:2" );
      
      // 8 floats * 4 bytes = 32 bytes per vertex; offsets 0, 12 and 24 bytes select position,
      // normal and texture coordinates.
      final int stride =  (POSITION_DATA_SIZE + NORMAL_DATA_SIZE + TEXTURE_COORDINATE_DATA_SIZE) * BYTES_PER_FLOAT;           
      
      // Activate the position binding 
      GLES20.glEnableVertexAttribArray(this.positionAttribHandle);  
      checkGLError( "createVBO:3" );
        
      // Pass in the position information
      GLES20.glVertexAttribPointer(this.positionAttribHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false, 
        /* Stride is the size of one vertex: position, followed by normal and finally texture coordinates */ 
          stride,
        /* Offset of the attribute within a vertex */ 
            0);
      checkGLError( "createVBO:4" );
      
      // Activate the normal binding
      GLES20.glEnableVertexAttribArray( this.normalAttribHandle );
      checkGLError( "createVBO:5" );
      
      // Pass in the normal information
      GLES20.glVertexAttribPointer(this.normalAttribHandle, NORMAL_DATA_SIZE, GLES20.GL_FLOAT, false,
            stride, 
            POSITION_DATA_SIZE * BYTES_PER_FLOAT);
      checkGLError( "createVBO:6" );
      
      // Activate the texture binding
      GLES20.glEnableVertexAttribArray( this.texCoordAttribHandle );
      checkGLError( "createVBO:7" );
      
      // Pass in the texture coordinate information
      GLES20.glVertexAttribPointer(this.texCoordAttribHandle, TEXTURE_COORDINATE_DATA_SIZE, GLES20.GL_FLOAT, false,
            stride,
            ( POSITION_DATA_SIZE + NORMAL_DATA_SIZE ) * BYTES_PER_FLOAT);
      checkGLError( "createVBO:8" );
      
      // Unbinding certain GLStates
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    
    public void bindProgram()
    {
        GLES20.glUseProgram( this.program );  
        checkGLError( "bindProgram" );
    }
    
    public void bindProgramPickerMode()
    {
        GLES20.glUseProgram( this.pickerProgram );   
        checkGLError( "Bind pickerProgram" );
    }
    
    /**
     * The attribute pointers are set up again on every draw because the regular and picker
     * programs may assign different attribute locations.
     */
    public void draw() 
    {
        checkGLError( "draw:C0" );
        
        checkGLError( "draw:C0.5" );
    
        /* Tell the texture uniform sampler to use this texture in the shader by binding to texture unit. */
        for( int i = 0; i < this.uniformTextureHandle.length; i++ )
            GLES20.glUniform1i(this.uniformTextureHandle[i], i); 
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIndex);
        checkGLError( "C5" );
        
        final int stride =  (POSITION_DATA_SIZE + NORMAL_DATA_SIZE + TEXTURE_COORDINATE_DATA_SIZE) * BYTES_PER_FLOAT;           
        
        // Activate the position binding 
        GLES20.glEnableVertexAttribArray(this.positionAttribHandle);  
        checkGLError( "g0" );
        
        // Pass in the position information
        GLES20.glVertexAttribPointer(this.positionAttribHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false, 
          /* Stride is the size of one vertex: position, followed by normal and finally texture coordinates */ 
            stride,
          /* Offset of the attribute within a vertex */ 
              0);
        checkGLError( "g1" );
        
        // Activate the normal binding
        GLES20.glEnableVertexAttribArray( this.normalAttribHandle );
        checkGLError( "g2" );
        
        // Pass in the normal information
        GLES20.glVertexAttribPointer(this.normalAttribHandle, NORMAL_DATA_SIZE, GLES20.GL_FLOAT, false,
              stride, 
              POSITION_DATA_SIZE * BYTES_PER_FLOAT);
        checkGLError( "g3" );
        
        // Activate the texture binding
        GLES20.glEnableVertexAttribArray( this.texCoordAttribHandle );
        checkGLError( "g4" );
        
        // Pass in the texture coordinate information
        GLES20.glVertexAttribPointer(this.texCoordAttribHandle, TEXTURE_COORDINATE_DATA_SIZE, GLES20.GL_FLOAT, false,
              stride,
              ( POSITION_DATA_SIZE + NORMAL_DATA_SIZE ) * BYTES_PER_FLOAT);
        checkGLError( "g5" );
        
        // Draw
        GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexData.capacity() / FLOATS_PER_VERTEX);
        checkGLError( "C6" );
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGLError( "C7" );
    }
    
    
    /**
     * Same geometry as draw, using the picker program's attribute locations; bindProgramPickerMode
     * must be called first.
     */
    public void drawPickerMode()
    {
         checkGLError( "DPM::C4" );
            
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIndex );
        checkGLError( "DPM::C5" );
        
        final int stride =  (POSITION_DATA_SIZE + NORMAL_DATA_SIZE + TEXTURE_COORDINATE_DATA_SIZE) * BYTES_PER_FLOAT;           
        
        // Activate the position binding 
        GLES20.glEnableVertexAttribArray(this.pickerPositionAttribHandle);  
        checkGLError( "DPM:g0" );
        
        // Pass in the position information
        GLES20.glVertexAttribPointer(this.pickerPositionAttribHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false, 
          /* Stride is the size of one vertex: position, followed by normal and finally texture coordinates */ 
            stride,
          /* Offset of the attribute within a vertex */ 
              0);
        checkGLError( "DPM:g1" );
        
        // Activate the normal binding
        GLES20.glEnableVertexAttribArray( this.pickerNormalAttribHandle );
        checkGLError( "DPM:g2" );
        
        // Pass in the normal information
        GLES20.glVertexAttribPointer(this.pickerNormalAttribHandle, NORMAL_DATA_SIZE, GLES20.GL_FLOAT, false,
              stride, 
              POSITION_DATA_SIZE * BYTES_PER_FLOAT);
        checkGLError( "DPM:g3" );
        
        // Activate the texture binding
        GLES20.glEnableVertexAttribArray( this.pickerTexCoordAttribHandle );
        checkGLError( "DPM::g4" );
        
        // Pass in the texture coordinate information
        GLES20.glVertexAttribPointer(this.pickerTexCoordAttribHandle, TEXTURE_COORDINATE_DATA_SIZE, GLES20.GL_FLOAT, false,
              stride,
              ( POSITION_DATA_SIZE + NORMAL_DATA_SIZE ) * BYTES_PER_FLOAT);
        checkGLError( "DPM::g5" );
        
        // Draw
        GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexData.capacity() / FLOATS_PER_VERTEX);
        checkGLError( "DPM:C6" );
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGLError( "DPM:C7" );
    }
    
    /**
     * Picks a fragment shader with 1 to 4 samplers based on the image count, 16 images per texture
     * page. Samplers 2 to 4 are looked up only when numOfPages also exceeds 1, 2 or 3; unlooked
     * entries stay 0 and then point at location 0.
     */
    protected void loadShaders() 
    {
        System.out.println("Sphere3D::loadShaders");
        int numOfPages= tm.numOfPages();
        int fragmentId;
        
        if( tm.totalImages() <= 16  )
        {  
            Log.d( "msg","Shader with 1 texture");
            fragmentId= R.raw.fragment_shader;
            this.uniformTextureHandle= new int[1];
        }
        else if( tm.totalImages() <= 32  )
        {
            Log.d( "msg","Shader with 2 textures");
            fragmentId= R.raw.fragment_shader_2;
            this.uniformTextureHandle= new int[2];
        }
        else if( tm.totalImages() <= 48  )
        {
            Log.d( "msg","Shader with 3 textures");
            fragmentId= R.raw.fragment_shader_3;
            this.uniformTextureHandle= new int[3];
        }
        else
        {
            Log.d( "msg","Shader with 4 textures");
            fragmentId= R.raw.fragment_shader_4;
            this.uniformTextureHandle= new int[4];
        }
        String vertexShaderCode= OpenGLUtils.readShaderContent( context, R.raw.vertex_shader );
        String fragShaderCode= OpenGLUtils.readShaderContent( context, fragmentId );
        int vertexShader= OpenGLUtils.loadShader( GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader= OpenGLUtils.loadShader( GLES20.GL_FRAGMENT_SHADER, fragShaderCode);
        this.program= GLES20.glCreateProgram();

        GLES20.glAttachShader( program, vertexShader );
        checkGLError( "atv" );
        GLES20.glAttachShader( program, fragmentShader );
        checkGLError( "atf" );
        GLES20.glLinkProgram( program );  
        checkGLError( "gllinkprogram" );
        
        /* Get handles of the shader uniforms and attributes */  
        this.uniformTextureHandle[0]= GLES20.glGetUniformLocation( program, "texture" );
        System.out.println( "uniform texture handle is "+this.uniformTextureHandle  );
        checkGLError( "u0" );
         
        if( numOfPages > 1 )
        {
            this.uniformTextureHandle[1] = GLES20.glGetUniformLocation(program, "texture2");
            checkGLError( "u0.1" );
            
            if( numOfPages > 2 )
            {
                this.uniformTextureHandle[2] = GLES20.glGetUniformLocation(program, "texture3");
                checkGLError( "u0.2" );
                
                if( numOfPages > 3 )
                {
                    this.uniformTextureHandle[3] = GLES20.glGetUniformLocation(program, "texture4");
                    checkGLError( "u0.3" );
                }
            }
        }
        
        this.uniformMVPHandle = GLES20.glGetUniformLocation(program, "modelViewProjectionMatrix" );
        checkGLError( "u1" );
        this.positionAttribHandle = GLES20.glGetAttribLocation(program, "position" );
        checkGLError( "u2" );
        this.normalAttribHandle = GLES20.glGetAttribLocation(program, "normal" );
        checkGLError( "u3" );
        this.texCoordAttribHandle = GLES20.glGetAttribLocation(program, "textureCoord" );
        checkGLError( "u4" );
        
        /* Used for picking in picker mode */
        loadShadersPickerMode();
    }
    
    
    
    protected void loadShadersPickerMode() 
    {
        String vertexShaderCode= OpenGLUtils.readShaderContent( context, R.raw.vertex_shader_picker_mode );
        String fragShaderCode= OpenGLUtils.readShaderContent( context, R.raw.fragment_shader_picker_mode );
        int vertexShader= OpenGLUtils.loadShader( GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader= OpenGLUtils.loadShader( GLES20.GL_FRAGMENT_SHADER, fragShaderCode);
        this.pickerProgram= GLES20.glCreateProgram();
         
        checkGLError( "P:-1" );
        GLES20.glAttachShader( pickerProgram, vertexShader );
        checkGLError( "P:0" );
        GLES20.glAttachShader( pickerProgram, fragmentShader );
        checkGLError( "P:1" );
        GLES20.glLinkProgram( pickerProgram );  
        checkGLError( "P:2 gllinkprogram" );
        
        /* Get handles of the shader uniforms and attributes */  
        this.pickerUniformMVPHandle= GLES20.glGetUniformLocation(pickerProgram, "modelViewProjectionMatrix" );
        checkGLError( "P:3" );
        this.pickerPositionAttribHandle= GLES20.glGetAttribLocation(pickerProgram, "position" );
        checkGLError( "P:4" );
        this.pickerNormalAttribHandle= GLES20.glGetAttribLocation(pickerProgram, "normal" );
        checkGLError( "P:5" );
        this.pickerTexCoordAttribHandle= GLES20.glGetAttribLocation(pickerProgram, "textureCoord" );
        checkGLError( "P:6" );
    }
    
    
    public int getMVPHandle()
    {
        return uniformMVPHandle;
    }
    
    public int getMVPHandlePickerMode()
    {
        return pickerUniformMVPHandle;
    }
    
    
    /**
     * Only prints the GL error code and carries on; nothing is thrown.
     */
    public void checkGLError( String where )
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) 
        {
            System.out.println( "Opengl error on "+where+": "+error ) ;
        }
    }
}
