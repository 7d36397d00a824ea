/*
 * Plays a list of songs in turn and, for each, floats the song's lyric lines as rotating, fading
 * 3D text whose depth follows the song's progress. settings and setup open the audio, then prepare
 * loads the current song and its lyrics file and builds two particles per line. draw runs the
 * depth curve, lights driven by beat detection on the line input, and the particles, and calls
 * musique when playback ends to move to the next song or quit. The particles read the sketch's
 * shared zoom and valeurFft each frame. shiftBlur1 is a separate wrap-around blur over a pixel
 * array.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;

import toxi.geom.Vec3D;


public class Slowreduit extends PApplet  {
  //necessite une carte son qui puisse intercepter le morceau


float lineing,lineind,zoomStop;
Minim minim;
AudioPlayer musique;
BeatDetect beat;
BeatListener bl;
AudioInput in;
FFT fft;
float valeurFft;
float  kickSize, snareSize, hatSize;

/**
 * Index of the current song, used for both slow and paroles.
 */
int nbre=0;



/**
 * Song files and the lyric files in paroles are parallel arrays: index nbre selects both, so they
 * must keep the same length and order.
 */
String[] slow={"noreturn.mp3","besame.mp3","love.mp3","marlene.mp3"};

float transpa;
/**
 * Depth offset given to all text; it starts at 400 and moves negative as the song plays.
 */
float zoom=400;
float diff,musiqueStop,diffM;
float incr;


String[] lyrics;
String [] paroles={
                 "noreturn.txt","besame.txt","loveme.txt","lili.txt"
                };

ArrayList <Particules> tabPart;
Particules partic;
int coul;

public void settings()
{
  // P3D is needed for the z translations, rotateY and spotLight calls in draw.
  size(1024,768, P3D);
  noSmooth();
}

public void setup()
{

  textSize(48);
  background(0);
  minim=new Minim(this);
  in=minim.getLineIn(Minim.STEREO,1024);
  musique=minim.loadFile(slow[nbre]);
  // Beat analysis uses the line input's buffer size and rate because BeatListener feeds it in.mix;
  // the FFT below reads the player instead.
  beat= new BeatDetect(in.bufferSize(),in.sampleRate());
  fft=new FFT(musique.bufferSize(),musique.sampleRate());
  musique.setGain(12);
  musique.play();
  // Minimum gap in milliseconds between two reported beats.
  beat.setSensitivity(300);
   hatSize=64;
  snareSize=64;
  kickSize=64;
  // The listener registers itself on the input, so detection runs on every incoming buffer without
  // draw calling it.
  bl= new BeatListener(beat,in);
  noStroke();
  
  // prepare closes the player opened above, reloads slow[nbre] and builds the particle list that
  // draw needs.
  prepare();

}

public void draw()
{
  // A translucent dark box far behind the scene is drawn each frame instead of clearing the
  // screen, so earlier frames fade out slowly.
  pushMatrix();
  fill(20,70);
  translate(width/2,height/2,-810);
  box(width*3, height*3, 1);
   popMatrix();

println("zooom= "+zoom);


// Depth follows three phases of the song. Until zoom passes -100, playback maps from 400 down to
// -1450, reaching -100 at about 27% of the track (500/1850). Here zoomStop equals zoom, so diff is
// 0.
if (zoom>-100) {

      zoom=map(musique.position(), 0, musique.length(), 400, -1450);
     zoomStop=zoom;
     musiqueStop=musique.position();
     diff=zoom-zoomStop;
     diffM=musiqueStop-musique.position();
     
} else if (zoom<-100 && musique.position()<(musique.length()-musique.length()/3)) {
     
      // Second phase, up to two thirds of the track: with diff 0 the map runs from -100 to -150
      // over the full length, so at 27% zoom is about -113.5.
      zoom=map(musique.position()+diffM,0,musique.length(),-(100+diff),-150);
     zoomStop=zoom;
     musiqueStop=musique.position();
     diff=zoom-zoomStop;
     diffM=musiqueStop-musique.position();
     
}//fin if       
     
     
    // Last third: each frame zoom falls by 0.58 plus a share that grows with position from about
    // 0.167 to 0.25, e.g. about 0.75 per frame at the two-thirds mark.
    if (musique.position()>(musique.length()-musique.length()/3)) {
     zoom-=0.58f; 
   float increment=map(musique.position(),0,musique.length(),0, 0.25f);
     println("increment=  "+increment);
     zoom-=increment;
  
}//fin if              
       


// These two lights are on every frame. kickSize, snareSize and hatSize stay at 64 as set in setup,
// and the second light shifts sideways with valeurFft.
spotLight(254,183,170, kickSize+300, 300 + snareSize*2, 500, 0, 0, -1, PI/2, 3);

spotLight(144, 118, 63, floatX+valeurFft , 300 + hatSize, 1000, 0, 0, -1, PI/2, 10);

// Extra lights flash only on frames where the listener's detector has flagged that band.
if ( beat.isSnare() )
  {
    spotLight( 255, 255, 210, -70, 300, 100, 0, 0, -1, PI/2, 30);
  }

  

    if ( beat.isKick() )
  {
    spotLight( 255, 200, 255, 900, 500, 500, 0, 0, -1, PI/2, 100); 
       
  }
  

    if ( beat.isHat() )
  {
    spotLight(255, 255, 255, 400, 600, 200, 0, 0, -1, PI/2, 50);
  }


lineing=in.right.get(1)*100.0f;


    if (! musique.isPlaying())
{

musique();

}//fin if

// Reveals one more particle per frame until all are drawn: n stops at size-10, so the loop reaches
// exactly size. From the first frame at least 10 particles are needed, that is five lyric lines.
if(n<tabPart.size()-10){
n++;
}
for(int i=0;i<10+n;i++) {

tabPart.get(i).run();

}//fin i

 // Each band is mapped from 0..2 to 0..767 and written to the same field, so valeurFft ends up
 // holding the last band's value. The spotlight and the particles read it on the next frame.
 fft.forward( musique.mix );

  for ( int i=0;i<fft.specSize();i++)
  {
    valeurFft=map(fft.getBand(i),0,2, 0, 767);
  }


}//fin draw

/**
 * n counts the revealed particles beyond the first ten.
 */
int n=0;
float floatX=700;
/**
 * Rebuilds tabPart from scratch for song nbre: every lyric line gets one particle with wider angle
 * and negative spin, then a second with narrower angle and positive spin, so a file of k lines
 * gives 2k particles in that order.
 */
public void prepare(){
 
 
// The player that is playing (setup's first load, or the song that just ended) is closed first.
musique.close();
musique=minim.loadFile(slow[nbre]);
musique.play(); 



lyrics=loadStrings(paroles[nbre]);

tabPart=new ArrayList<Particules>();

for(int i=0;i<lyrics.length;i++){
       // Starts near x 390, anywhere down the screen, over a wide depth range.
       Vec3D lieu=new Vec3D(random(380,400),random(10,700),random(-700,500));
       Vec3D vitesse=new Vec3D(random(-0.05f,0.05f),random(-0.1f,0.1f),0);
       // A zero component is nudged so the particle drifts on both axes.
       if(vitesse.x==0|| vitesse.y==0){
           vitesse.x+=0.01f;
          vitesse.y+=0.1f;
       }//fin if
       // Tiny fixed x and y acceleration with a random z; update scales it by a random factor each
       // frame.
       Vec3D  acc=new Vec3D(1e-05f,2e-05f,random(0.01f));
       String txt=lyrics[i];
       // random(2) cast to int gives 0 or 1, picking yellow or red about evenly.
       if((int)random(2)==1){
              coul=color(232,202,28);
         }else{
              coul=color(255,0,0);
                 }//fin else
        float angle=random(-30.6f,30.6f);
         float transpa=random(0,5);
         // Negative spin for this set; the zero check keeps the rate nonzero.
         incr=random(-0.06f,-0.013f);
         if(incr==0){
             incr=0.01f;
          }//fin if
        float tailleT=random(24,60);

            partic= new Particules(lieu,vitesse,acc,txt,coul,transpa,angle,incr,tailleT);
        
        tabPart.add(partic);

}//fin i

  
// Second copy of every line: narrower starting angle (±10.6) and positive spin between 0.008 and
// 0.02.
for(int i=0;i<lyrics.length;i++){

  Vec3D lieu=new Vec3D(random(380,400),random(10,700),random(-700,500));
       Vec3D vitesse=new Vec3D(random(-0.05f,0.05f),random(-0.1f,0.1f),0);
       if(vitesse.x==0|| vitesse.y==0){
           vitesse.x+=0.01f;
          vitesse.y+=0.01f;
       }//fin if
       Vec3D  acc=new Vec3D(1e-05f,2e-05f,random(0.01f));
       String txt=lyrics[i];
       if((int)random(2)==1){
              coul=color(232,202,28);
         }else{
              coul=color(255,0,0);
                 }//fin else
       float angle=random(-10.6f,10.6f);
          float transpa=random(0,5);
         incr=random(0.008f,0.02f);
         if(incr==0){
             incr=0.008f;
          }//fin if
        float tailleT=random(24,60);

         partic= new Particules(lieu,vitesse,acc,txt,coul,transpa,angle,incr,tailleT);

tabPart.add(partic);
}//fin i

}//fin prepare



/**
 * Called from draw only when playback has stopped; the check repeats that condition.
 */
public void musique() {

if (! musique.isPlaying())
{

// Before the last song: advance, and reset the reveal count and depth so the next song restarts
// its curve at 400.
if(nbre<(slow.length-1)){

  nbre++;


   n=0;
    zoom=400;
    prepare();
}else{

 // After the last song the sketch quits.
 nbre=0;
  exit();
}

}



}//fin musique

 @Override
 public void stop()
  {
    // Releases the player and Minim before the PApplet shuts down.
    musique.close();
    minim.stop();
    super.stop();
  }

/**
 * Feeds every input buffer, mono or stereo, to the shared BeatDetect, using the input's mixed
 * channel rather than the arrays passed in.
 */
class BeatListener implements AudioListener
{ 
  private BeatDetect beat;
  AudioInput in;

  BeatListener(BeatDetect beat, AudioInput in)
  {
    this.in=in;
    this.in.addListener(this);
    this.beat = beat;
  }

  public void samples(float[] samps)
  {
    beat.detect(in.mix);
  }

  public void samples(float[] sampsL, float[] sampsR)
  {
    beat.detect(in.mix);
  }
}

/**
 * One lyric line drawn as 3D text with its own position, drift, spin and alpha. It reads the
 * sketch's zoom and valeurFft, so its depth and fade depend on draw's state.
 */
class Particules {
        
        Vec3D lieu,vitesse,acc;
        float maxVit;
        String txt;
        int coul;
        float transpa,angle,incre,tailleT;
        
        
        Particules(Vec3D lieu_, Vec3D vitesse_,Vec3D acc_,String txt_,int col,float t_,float ang_,float  incr,float tailleT_){
                lieu=lieu_;
                vitesse=vitesse_;
                acc=acc_;
                maxVit=2.1f;
                txt=txt_;
                transpa=t_;
                // Alpha starts at transpa, between 0 and 5 as prepare sets it.
                coul=color(red(col),green(col),blue(col),transpa);
                incre=incr;
                angle=ang_;
                tailleT=tailleT_;

                
        }//fin Constructeur
        
        public void run(){
                update();
                affiche();
        }//fin run
        public void update(){

            // angle is in radians.
            angle+=incre;

                // A randomly signed push from acc each frame gives a jittery drift. Speed is
                // clamped to 2.1 only after the move, so one step can exceed it.
                vitesse.addSelf(acc.scale(random(-0.4f,0.4f)));
                lieu.addSelf(vitesse);
                vitesse.limit(maxVit); 
 
  
 
}//fin update


        public void affiche(){

            // The colour uses transpa from before this frame's change, so each fade step shows one
            // frame late.
            int color=color(red(coul),green(coul),blue(coul),transpa);

            // Fades in by 0.06 a frame: from 0 it needs about 384 frames to reach 23. After that
            // it rises by half of valeurFft each frame, capped at 55.
            if(transpa<23)
                     transpa+=0.06f;
             else
                
                {transpa+=valeurFft/2.0f;
                 transpa=constrain(transpa,transpa,55);
                 
                }//fin else

          

         
              fill(color);
                textSize(tailleT);
             pushMatrix();
       
             // Every particle gets the same depth, so the zoom curve moves the whole text cloud
             // together.
             translate(-50,0,zoom);

             // When the text faces away (cos < 0) its alpha drops back to 5, restarting the
             // fade-in on the next frame.
             if(cos(angle)>0){
               transpa=transpa;
             }else if(cos(angle)<0){
                transpa=5; 
             } 
             // Rotation is about the translated origin, so text far from x 0 swings through a wide
             // arc.
             rotateY(angle); 
            
              text(txt,lieu.x,lieu.y,lieu.z);
             popMatrix();
               
}//fin Affiche
  


  
}//fin CLasseParticule


 
/*---Flou : chaque pixel moyenne avec ses voisins, bords en bouclage---*/
public void shiftBlur1(int[] pixels,int[] out)
{
  {
    // Each output pixel is (4×centre + four neighbours)/8 per channel, using masks 255, 65280 and
    // 0xFF0000. Adding -16777216, which is 0xFF000000, makes alpha opaque. Blue example: centre
    // 100, neighbours 0,0,0,40 gives (400+40)>>3 = 55. This loop covers the top and bottom rows,
    // whose missing neighbours wrap to the opposite row. pixels and out must be separate arrays of
    // width*height.
    for (int x=1;x<width-1;x++)
    {
      out[x]=   ( (((   ((pixels[x]&255)<<2    ) + (pixels[x+1]&255)+(pixels[x-1]&255)    + (pixels[x+width]&255) + (pixels[x+width*(height-1)]&255)               ) >>3)   )&255 ) + 
      ( (((   ((pixels[x]&65280)<<2  ) + (pixels[x+1]&65280)+(pixels[x-1]&65280)  + (pixels[x+width]&65280) + (pixels[x+width*(height-1)]&65280)               ) >>3)   )&65280 ) + 
      ( (((   ((pixels[x]&0xFF0000)<<2  ) + (pixels[x+1]&0xFF0000)+(pixels[x-1]&0xFF0000)  + (pixels[x+width]&0xFF0000) + (pixels[x+width*(height-1)]&0xFF0000)     ) >>3)   )&0xFF0000  ) -16777216   ;
      
      out[x+width*(height-1)]=   ( (((   ((pixels[x+width*(height-1)]&255)<<2    ) + (pixels[x-1+width*(height-1)]&255)+(pixels[x+1+width*(height-1)]&255)    + (pixels[x+width*(height-1)-width]&255) + (pixels[x]&255)               ) >>3)   )&255 ) + 
      ( (((   ((pixels[x+width*(height-1)]&65280)<<2  ) + (pixels[x-1+width*(height-1)]&65280)+(pixels[x+1+width*(height-1)]&65280)  + (pixels[x+width*(height-1)-width]&65280) + (pixels[x]&65280)                  ) >>3)   )&65280 ) + 
      ( (((   ((pixels[x+width*(height-1)]&0xFF0000)<<2  ) + (pixels[x-1+width*(height-1)]&0xFF0000)+(pixels[x+1+width*(height-1)]&0xFF0000)  + (pixels[x+width*(height-1)-width]&0xFF0000) + (pixels[x]&0xFF0000)  ) >>3)   )&0xFF0000  ) -16777216   ;
      
      
            
      // Interior pixels of column x use their direct neighbours.
      for (int y=1;y<height-1;y++)
      {
        
        out[x+width*y]=   ( (((   ((pixels[x+width*y]&255)<<2    ) + (pixels[x+1+width*y]&255)+(pixels[x-1+width*y]&255)    + (pixels[x+width*y+width]&255) + (pixels[x+width*y-width]&255)               ) >>3)   ) &255) + 
        ( (((   ((pixels[x+width*y]&65280)<<2  ) + (pixels[x+1+width*y]&65280)+(pixels[x-1+width*y]&65280)  + (pixels[x+width*y+width]&65280) + (pixels[x+width*y-width]&65280)               ) >>3)   )&65280 ) + 
        ( (((   ((pixels[x+width*y]&0xFF0000)<<2  ) + (pixels[x+1+width*y]&0xFF0000)+(pixels[x-1+width*y]&0xFF0000)  + (pixels[x+width*y+width]&0xFF0000) + (pixels[x+width*y-width]&0xFF0000)     ) >>3)   )&0xFF0000  ) -16777216   ;
        
      }
      
    }
  }
  
  
  // Left and right columns wrap horizontally to the other edge.
  for ( int y=1;y<height-1;y++)
  {
    
    out[0+width*y]=   ( (((   ((pixels[0+width*y]&255)<<2    ) + (pixels[1+width*y]&255)+(pixels[width*y+width-1]&255)    + (pixels[width*y+width]&255) + (pixels[width*y-width]&255)               ) >>3)   ) &255) + 
    ( (((   ((pixels[0+width*y]&65280)<<2  ) + (pixels[1+width*y]&65280)+(pixels[0+width*y+width-1]&65280)  + (pixels[width*y+width]&65280) + (pixels[width*y-width]&65280)               ) >>3)   )&65280 ) + 
    ( (((   ((pixels[0+width*y]&0xFF0000)<<2  ) + (pixels[1+width*y]&0xFF0000)+(pixels[0+width*y+width-1]&0xFF0000)  + (pixels[width*y+width]&0xFF0000) + (pixels[width*y-width]&0xFF0000)     ) >>3)   )&0xFF0000  ) -16777216   ;
    
    out[width*y+width-1]=  ( (((   ((pixels[(y+1)*width-1]&255)<<2    ) + (pixels[y*width]&255)+(pixels[width*y+width-2]&255)    + (pixels[width*y+(width<<1)-1]&255) + (pixels[width*y-1]&255)               ) >>3)   )&255 ) + 
    ( (((   ((pixels[width*y+width-1]&65280)<<2  ) + (pixels[width*y]&65280)+(pixels[width*y+width-2]&65280)  + (pixels[width*y+(width<<1)-1]&65280) + (pixels[width*y-1]&65280)               ) >>3)   )&65280 ) + 
    ( (((   ((pixels[width*y+width-1]&0xFF0000)<<2   ) + (pixels[width*y]&0xFF0000)+(pixels[width*y+width-2]&0xFF0000)+ (pixels[width*y+(width<<1)-1]&0xFF0000)+ (pixels[width*y-1]&0xFF0000) ) >>3)   )&0xFF0000  ) -16777216  ;
    
  }
  
  {
    
    // The four corners wrap both ways.
    out[0]=   ( (((   ((pixels[0]&255)<<2) + (pixels[1]&255)+(pixels[width-1]&255)    + (pixels[width]&255) + (pixels[width*(height-1)]&255)               ) >>3)   ) &255) + 
    ( (((   ((pixels[0]&65280)<<2) + (pixels[1]&65280)+(pixels[width-1]&65280)  + (pixels[width]&65280) + (pixels[width*(height-1)]&65280)               ) >>3)   )&65280 ) + 
    ( (((   ((pixels[0]&0xFF0000)<<2) + (pixels[1]&0xFF0000)+(pixels[width-1]&0xFF0000)  + (pixels[width]&0xFF0000) + (pixels[width*(height-1)]&0xFF0000)     ) >>3)   )&0xFF0000  ) -16777216   ;
    
    out[width-1]=  ( (((   ((pixels[width-1]&255)<<2    ) + (pixels[width-2]&255)+(pixels[0]&255)    + (pixels[(width<<1)-1]&255) + (pixels[width*height-1]&255)               ) >>3)   )&255 ) + 
    ( (((   ((pixels[width-1]&65280)<<2  ) + (pixels[width-2]&65280)+(pixels[0]&65280)  + (pixels[(width<<1)-1]&65280) + (pixels[width*height-1]&65280)               ) >>3)   )&65280 ) + 
    ( (((   ((pixels[width-1]&0xFF0000)<<2 )  + (pixels[width-2]&0xFF0000)+(pixels[0]&0xFF0000)  + (pixels[(width<<1)-1]&0xFF0000)+ (pixels[width*height-1]&0xFF0000) ) >>3)   )&0xFF0000  ) -16777216  ;
    
    
    out[width*height-1]=  ( (((   ((pixels[width*height-1]&255)<<2    ) + (pixels[width-1]&255)+(pixels[width*(height-1)-1]&255)    + (pixels[width*height-2]&255) + (pixels[width*(height-1)]&255)               ) >>3)   )&255 ) + 
    ( (((   ((pixels[width*height-1]&65280)<<2  ) + (pixels[width-1]&65280)+(pixels[width*(height-1)-1]&65280)  + (pixels[width*height-2]&65280) + (pixels[width*(height-1)]&65280)               ) >>3)   )&65280 ) + 
    ( (((   ((pixels[width*height-1]&0xFF0000)<<2 )  + (pixels[width-1]&0xFF0000)+(pixels[width*(height-1)-1]&0xFF0000)+ (pixels[width*height-2]&0xFF0000) + (pixels[width*(height-1)]&0xFF0000) ) >>3)   )&0xFF0000  ) -16777216   ;
    
    out[width*(height-1)]=   ( (((   ((pixels[width*(height-1)]&255)<<2    ) + (pixels[width*(height-1)+1]&255)+(pixels[(width*height)-1]&255)    + (pixels[width*(height-2)]&255) + (pixels[0]&255)               ) >>3)   )&255 ) + 
    ( (((   ((pixels[width*(height-1)]&65280)<<2  ) + (pixels[width*(height-1)+1]&65280)+(pixels[(width*height)-1]&65280)  + (pixels[width*(height-2)]&65280) + (pixels[0]&65280)               ) >>3)   )&65280 )  +
    ( (((   ((pixels[width*(height-1)]&0xFF0000)<<2  ) + (pixels[width*(height-1)+1]&0xFF0000)+(pixels[(width*height)-1]&0xFF0000)  + (pixels[width*(height-2)]&0xFF0000)  + (pixels[0]&0xFF0000) ) >>3)   )&0xFF0000  ) -16777216   ;
    
  }
  
}

/**
 * Starts in full-screen present mode with the given window and stop-button colours.
 */
public static void main(String[] args)
{
  PApplet.main(new String[]{"--present","--window-color=#666666","--stop-color=#cccccc","Slowreduit"});
}

}//FIN CLASSE
